/*
 * Pages through the signed-in user's stored reports, one ReportDetailFragment per page, and
 * handles the buttons and menu those pages use: update from the network, delete, attachments,
 * about and exit. onStart reads userId from the "USER_INFO" preferences and calls refresh. refresh
 * takes the page count from DBTools but builds each page from the shared static Report.ITEMS list
 * by position, so it relies on that list holding the same reports in the same order, as
 * ReportListFragment.refreshData leaves it. The button handlers fetch the current page's fragment
 * from the adapter and read values from its view.
 */
package com.jalverio.bioanalisis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalverio.bioanalisis.utils.DBTools;
import com.jalverio.bioanalisis.utils.Report;
import com.jalverio.bioanalisis.utils.SearchReport;
import com.jalverio.bioanalisis.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportPageViewer extends FragmentActivity implements InitPageFragment.OnFragmentInteractionListener{

    private ViewPager viewPager;
    private ArrayList<HashMap<String, String>> reportFromDB;
    private DBTools dbTools;
    private long userId;

    View mDeleteView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbTools = new DBTools(this);
            viewPager = new ViewPager(this);
        viewPager.setId(R.id.viewPager);
        setContentView(viewPager);

        // Up navigation is enabled only where an action bar exists; the resulting
        // android.R.id.home tap is handled in onOptionsItemSelected.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void refresh(){
        // This list only sets the page count; page contents come from Report.ITEMS.
        reportFromDB = dbTools.getAllReports(userId);

        FragmentManager fm = getSupportFragmentManager();
        Log.d("CSDEBUG", "reportFromDB.size()="+reportFromDB.size());
        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        viewPager.setAdapter(new FragmentStatePagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {

                Report.ReportItem item;

                try {
                    // A position beyond Report.ITEMS falls back to item 1, so a page count larger
                    // than the list shows that report instead of throwing.
                    item = Report.ITEMS.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                    item = Report.ITEMS.get(1);
                }

                return ReportDetailFragment.newReportFragment(item.reportId);
            }

            @Override
            public int getCount() {
                return reportFromDB.size();
            }
        });

        // If the extra is absent, no item matches and the pager stays on its default page.
        String reportIdToOpen = (String)getIntent().getSerializableExtra("com.jalverio.bioanalisis.reportId");

        // Starts at 2, in step with onPageSelected, which never lets the pager rest on page 0 or
        // 1.
        for (int i=2; i<reportFromDB.size(); i++) {
            Report.ReportItem item = Report.ITEMS.get(i);
            if (item.reportId.equals(reportIdToOpen)){
                viewPager.setCurrentItem(i);
                break;
            }
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int pos, float posOff, int posOffPix) {
            }

            // Moving to page 0 or 1 jumps to page 2; that jump fires this listener again with 2,
            // which stops the loop.
            public void onPageSelected(int position) {
                if (position<2)
                    viewPager.setCurrentItem(2);
            }
        });
    }

    @Override
    protected  void onStart(){
        super.onStart();
        SharedPreferences userInfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        userId = userInfo.getLong("userId", 0);
        Log.d("CSDebug", "userId onStart ReportPageViewer = "+userId);
        // refresh reads through the current helper before it is closed; the new helper opened next
        // serves deleteReport and is closed in onStop.
        refresh();
        dbTools.close();
        dbTools = new DBTools(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dbTools != null)
            dbTools.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Unlike the other cases, this one breaks and returns the superclass result
                    // after navigating.
                    NavUtils.navigateUpTo(this,
                            new Intent(this, ReportListActivity.class));
                    break;
                case R.id.action_about:
                    // From Honeycomb on, About is shown through the platform FragmentManager;
                    // older versions get a plain alert.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                        new About().show(getFragmentManager(), "test");
                    } else
                        new Tools().showAlert(R.string.about, R.string.createdBy, this);
                    return true;
                case R.id.action_exit:
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    Toast.makeText(this, R.string.chao, Toast.LENGTH_LONG).show();
                    // Login is started first, then the whole task is sent to the back instead of
                    // this activity being finished.
                    moveTaskToBack(true);
                    return true;
            }
        return super.onOptionsItemSelected(item);
    }

    public void search4Report(View view){
        if (new Tools().isNetworkAvailable(this)) {
            // instantiateItem returns the fragment already created for the current page, so
            // progress is shown on the visible page.
            ReportDetailFragment fragment = (ReportDetailFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, viewPager.getCurrentItem());
            fragment.showProgress(true);
            Toast.makeText(view.getContext(), R.string.updatingReport, Toast.LENGTH_LONG).show();
            // SearchReport gets this page's view and the userId and runs as an asynchronous task.
            new SearchReport(this, fragment.getView(), getSupportFragmentManager(), userId).execute();
        } else {
            new Tools().showAlert(R.string.sinConnTitle, R.string.sinConnMesg, this);
        }

    }

    public void deleteReport(View view){
        // Kept in a field because the dialog listener runs later and must act on the page that was
        // current when Delete was pressed.
        mDeleteView  = ((ReportDetailFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, viewPager.getCurrentItem())).getView();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Log.d("CSDebug", "deleting : "+((TextView)mDeleteView.findViewById(R.id.labo)).getText().toString()+","+((TextView)mDeleteView.findViewById(R.id.usuario)).getText().toString()+","+((TextView)mDeleteView.findViewById(R.id.pin)).getText().toString());
                        // The report is matched by the labo, usuario and pin text shown on the
                        // page plus userId, not by reportId.
                        dbTools.deleteReport(((TextView)mDeleteView.findViewById(R.id.labo)).getText().toString(), ((TextView)mDeleteView.findViewById(R.id.usuario)).getText().toString(), ((TextView)mDeleteView.findViewById(R.id.pin)).getText().toString(), userId);
                        Toast.makeText(mDeleteView.getContext(), R.string.reportDeleted, Toast.LENGTH_LONG).show();
                        // Without a detail container the list is restarted in a fresh task and
                        // this activity finishes; with one, the start page replaces the detail and
                        // the list is reloaded.
                        if (getSupportFragmentManager().findFragmentById(R.id.report_detail_container) == null){
                            Intent intento = new Intent(mDeleteView.getContext(), ReportListActivity.class);
                            // Start in a new task, clearing the existing one
                            intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intento);
                            finish();
                        } else {
                            Bundle arguments = new Bundle();
                            InitPageFragment fragment = new InitPageFragment();
                            fragment.setArguments(arguments);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.report_detail_container, fragment)
                                    .commit();

                            ReportListFragment listFrag = (ReportListFragment) getSupportFragmentManager().findFragmentById(R.id.report_list);
                            if (listFrag != null)
                                listFrag.refreshData("-1");
                            else
                                Log.d("CSDebug","listFrag == null");
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(R.string.deleteWarning)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener)
                .show();
    }

    public void viewAdjuntos(View view){
        Intent intento = new Intent(this, Adjuntos.class);
        // The reportId is read from the page's reportId TextView, so the current page's view must
        // already exist.
        TextView tv = (TextView)((ReportDetailFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, viewPager.getCurrentItem())).getView().findViewById(R.id.reportId);
        intento.putExtra("reportId", tv.getText().toString());
        startActivity(intento);
        // Finishing here means going back from Adjuntos does not return to this pager.
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
