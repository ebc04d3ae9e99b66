/*
 * Shows the signed-in user's stored reports as a two-line list and passes taps on it to the
 * hosting activity. refreshData loads the reports from DBTools for the userId kept in the
 * "USER_INFO" preferences, rebuilds the shared static Report.ITEMS list in that order, and adds
 * exactly one row per item, so a row position indexes straight into Report.ITEMS. onStart reruns
 * refreshData each time the fragment starts, keeping the checked row, and onStop closes the
 * database helper. The host activity must implement Callbacks; taps reach it between onAttach and
 * onDetach and go to a no-op otherwise. The activated position is saved with the instance state
 * and checked again in onViewCreated.
 */
package com.jalverio.bioanalisis;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalverio.bioanalisis.utils.DBTools;
import com.jalverio.bioanalisis.utils.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportListFragment extends ListFragment {
    private DBTools dbTools;
    /**
     * Starts as the no-op listener, so a tap before onAttach or after onDetach never reaches a
     * null reference.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Row last checked through setActivatedPosition; while it is INVALID_POSITION nothing is
     * written to the saved state.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    public interface Callbacks {
        public void onItemSelected(String id);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart replaces this helper with a new one, so this instance is only used until the
        // first onStart.
        dbTools = new DBTools(this.getActivity());

        // toggles the soft keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * id is the reportId whose row gets checked; when no item matches, row 0 is checked.
     */
    public void refreshData(String id){

        SharedPreferences userInfo = getActivity().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);

        // A missing userId preference reads as 0.
        ArrayList<HashMap<String, String>> reportFromDB = dbTools.getAllReports(userInfo.getLong("userId", 0));
        Log.d("CSDEBUG", id+" - "+0);

        int positionToHighlight = 0;

        List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

        // Cleared first so the list holds only this load; ReportPageViewer also reads Report.ITEMS
        // by position and relies on this order.
        Report.removeAllItems();

        // Long.parseLong throws if noAdjuntos is missing or not a number, which stops the whole
        // refresh.
        for (HashMap<String, String> report : reportFromDB)
            Report.addItem(
                    new Report.ReportItem(report.get("reportId"), report.get("nombre"), report.get("no_lab_prescription"), report.get("fecha"), report.get("labo"), report.get("usuario"), report.get("pin"), report.get("exams"), "", report.get("lastUpdate"), Long.parseLong(report.get("noAdjuntos")), userInfo.getLong("userId", 0)));

        for (Report.ReportItem item : Report.ITEMS){
            HashMap<String, String> datum = new HashMap<String, String>(2);

            Log.d("CSDebug", "item.reportId="+item.reportId);
            // Items with id "0" or "9999" show fecha and nombre as stored; every other item needs
            // a fecha of at least 10 characters for the substrings below.
            if (item.reportId.equals("0") || item.reportId.equals("9999")){
                Log.d("CSDebug", "item.reportId="+item.reportId+" - "+item.fecha);
                datum.put("fecha", item.fecha);
                datum.put("exams", item.nombre);
            } else {
                // Reorders a "YYYY-MM-DD..." fecha into "DD/MM/YYYY", then appends two spaces, a
                // dash and labo.
                datum.put("fecha", item.fecha.substring(8, 10) + "/" + item.fecha.substring(5, 7) + "/" + item.fecha.substring(0, 4) + "  - " + item.labo);
                datum.put("exams", item.nombre + " --> " + item.exams);
            }

            listData.add(datum);

            // If several items share the id, the last one wins.
            if (item.reportId.equals(id)){
                positionToHighlight = listData.size()-1;
            }
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), listData, android.R.layout.simple_list_item_activated_2,
                new String[] {"fecha", "exams"}, new int[] { android.R.id.text1, android.R.id.text2 }){

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                // Both lines are set white on every bind, recycled rows included, so the colour
                // never depends on the row's earlier use.
                text1.setTextColor(getResources().getColor(R.color.white));

                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text2.setTextColor(getResources().getColor(R.color.white));

                return view;
            }
        };
        setListAdapter(adapter);

        Log.d("CSDEBUG", id+" - "+positionToHighlight);
        // The check only shows while the list is in single choice mode, which
        // setActivateOnItemClick(true) selects.
        setActivatedPosition(positionToHighlight);

    }

    @Override
    public void onStart() {
        super.onStart();

        dbTools = new DBTools(this.getActivity());
        // Keeps the highlighted row, such as one restored after a rotation, on the same report.
        int checked = getListView().getCheckedItemPosition();
        refreshData(checked >= 0 && checked < Report.ITEMS.size() ? Report.ITEMS.get(checked).reportId : "-1");

    }

    @Override
    public void onStop() {
        super.onStop();
        if (dbTools != null)
            dbTools.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the row checked before a recreation; onStart later rechecks it by report id
        // after reloading.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
        view.setBackgroundColor(getResources().getColor(R.color.blue));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than on the first tap.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

            // The position maps straight to Report.ITEMS because refreshData built one row per
            // item in the same order.
            mCallbacks.onItemSelected(Report.ITEMS.get(position).reportId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {

        if (position == ListView.INVALID_POSITION) {
            // Unchecks the previously activated row, since INVALID_POSITION itself cannot be
            // unchecked.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
