/*
 * Shows one stored report: onCreate finds the report item in Report.ITEM_MAP from the id argument,
 * then onCreateView reads its row from DBTools and fills a WebView with the report HTML plus text
 * fields (usuario, pin, labo, reportId). The hosting activities later read those fields by id when
 * deleting or opening attachments. showProgress swaps the WebView for a progress view, and
 * refreshData reloads the row from the database. dbTools is opened in onCreate, closed in onStop
 * and reopened in onStart.
 */
package com.jalverio.bioanalisis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalverio.bioanalisis.utils.DBTools;
import com.jalverio.bioanalisis.utils.Report;

import java.util.HashMap;

/**
 * A fragment representing a single Report detail screen.
 * This fragment is either contained in a {@link ReportListActivity}
 * in two-pane mode or a {@link ReportDetailActivity}.
 */
public class ReportDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
	public static final String ARG_ITEM_ID = "com.jalverio.bioanalisis.reportId";

    /**
     * The report this fragment is presenting.
     */
    private Report.ReportItem mItem;
    /**
     * The progress views are found only when mItem is non-null. showProgress and refreshData use
     * them and the other views directly, so they require onCreateView to have run with a found
     * report.
     */
    private View mProgressView;
    private View mProgressViewDiv;
    private WebView webView;
    private DBTools dbTools;
    /**
     * usuario, pin, labo and reportId are assigned only when the report id is not "0". refreshData
     * relies on them being set.
     */
    private TextView usuario, pin, labo, reportId, textView;
    private ImageButton buttonViewPics;
    
    
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReportDetailFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		dbTools = new DBTools(getActivity());
		
        // ReportDetailActivity, ReportListActivity and newReportFragment each set arguments before
        // adding the fragment. If the id is not a key of ITEM_MAP, mItem stays null and
        // onCreateView returns the bare layout.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            Log.d("CSDebug", "ARG_ITEM2=" + getArguments().getString(ARG_ITEM_ID));
            // Look up the report given in the fragment arguments.
            mItem = Report.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
                       
        } else Log.d("CSDebug", "Missing argument !!!");  
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_detail, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.green));
        
        Log.d("CSDebug", "Creating view fragment");
        // Show the stored report in the WebView.
        if (mItem != null) {
        	textView = (TextView) rootView.findViewById(R.id.report_text); 
        	webView = (WebView) rootView.findViewById(R.id.report_detail);
            textView.setText(getResources().getString(R.string.updatedOn) + mItem.lastUpdate);
            // The row is read even for id "0". parseInt throws NumberFormatException if reportId
            // is not numeric.
            HashMap<String, String> reportInfo = dbTools.getReportInfo(Integer.parseInt(mItem.reportId));
            Log.d("CSDebug", "Getting info for report " +mItem.reportId);

			// Id "0" shows the reportDeletedYet text and hides the update, delete and pictures
			// buttons instead of loading stored HTML. The asset base URL lets the HTML refer to
			// bundled files by relative path.
			if (!mItem.reportId.equals("0")){
				webView.loadDataWithBaseURL("file:///android_asset/", reportInfo.get("htmlReport"), "text/html", "UTF-8", null);

				usuario = (TextView) rootView.findViewById(R.id.usuario); 
				pin = (TextView) rootView.findViewById(R.id.pin); 
	        	labo = (TextView) rootView.findViewById(R.id.labo);
	        	reportId = (TextView) rootView.findViewById(R.id.reportId);
	        	usuario.setText(reportInfo.get("usuario"));
	        	pin.setText(reportInfo.get("pin"));
	        	labo.setText(reportInfo.get("labo"));
	        	reportId.setText(reportInfo.get("reportId"));
	        	
	        	buttonViewPics = (ImageButton) rootView.findViewById(R.id.buttonViewPics);
	        	// INVISIBLE hides the pictures button but keeps its space in the layout. For
	        	// example, noAdjuntos 0 hides it and 3 shows it.
	        	if (mItem.noAdjuntos == 0L){
	        		buttonViewPics.setVisibility(View.INVISIBLE);
				}else buttonViewPics.setVisibility(View.VISIBLE);
			}else{
				webView.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.reportDeletedYet), "text/html", "UTF-8", null);
				ImageButton updateButton = (ImageButton) rootView.findViewById(R.id.report_button);
				ImageButton deleteButton = (ImageButton) rootView.findViewById(R.id.report_del_button);
				buttonViewPics = (ImageButton) rootView.findViewById(R.id.buttonViewPics);
				updateButton.setVisibility(View.INVISIBLE);
				deleteButton.setVisibility(View.INVISIBLE);
				buttonViewPics.setVisibility(View.INVISIBLE);
				
			}
            
    		mProgressView = rootView.findViewById(R.id.report_progress);
            mProgressViewDiv = rootView.findViewById(R.id.report_progress_div);
              	
        }else Log.d("CSDebug", "mItem is NULL !!!");
       
        return rootView;
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		Log.d("CSDebug", "showProgress..." );
		
		/*
		 * On devices with Honeycomb MR2 or later:
		 * ViewPropertyAnimator API is available, use it to animate both views.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Visibility is set at once and set again when each fade ends. With show=true, the
			// WebView goes GONE and fades to alpha 0, the divider becomes VISIBLE, and the
			// progress view fades to 1 and ends VISIBLE.
			final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			webView.setVisibility(show ? View.GONE : View.VISIBLE);			
			webView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animator animation) {
							webView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
			
			mProgressViewDiv.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});
		} else {
			/* and no animation will take place*/
			mProgressViewDiv.setVisibility(show ? View.VISIBLE : View.GONE);
			// Below Honeycomb MR2, only the divider and WebView are toggled; mProgressView's own
			// visibility is left as it is.
			webView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	public void refreshData(final String reportId) {
						
		// Reloads by mItem.reportId, so it re-reads HTML, fields and lastUpdate from the database
		// rather than from mItem.
		HashMap<String, String> reportInfo = dbTools.getReportInfo(Integer.parseInt(mItem.reportId));
		webView.loadDataWithBaseURL("file:///android_asset/", reportInfo.get("htmlReport"), "text/html", "UTF-8", null);

		usuario.setText(reportInfo.get("usuario"));
		pin.setText(reportInfo.get("pin"));
		labo.setText(reportInfo.get("labo"));
		this.reportId.setText(reportInfo.get("reportId"));
		textView.setText(getResources().getString(R.string.updatedOn) + reportInfo.get("lastUpdate"));
		// The attachment count is written back into mItem, which is the same object held in
		// ITEM_MAP, so later lookups see the new count.
		mItem.noAdjuntos = dbTools.getNoOfAdjuntos(mItem.reportId);
    	if (mItem.noAdjuntos == 0L){
    		buttonViewPics.setVisibility(View.INVISIBLE);
		}else buttonViewPics.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * A String stored with putSerializable is read back by getString in onCreate.
	 */
	public static ReportDetailFragment newReportFragment(final String reportId) {
		final Bundle args = new Bundle();
		Log.d("CSDEBUG", "newReportFragment " + reportId);
		args.putSerializable(ARG_ITEM_ID, reportId);
		final ReportDetailFragment fragment = new ReportDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// dbTools was set in onCreate, so it is non-null here. Closing and recreating it gives a
		// fresh instance after each stop/start cycle.
		dbTools.close();
		dbTools = new DBTools(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStop can run without a matching onStart having replaced dbTools, so the close is
		// guarded.
		if (dbTools != null) {
			dbTools.close();
		}
	}
  
}
