package com.jalverio.bioanalisis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalverio.bioanalisis.utils.DBTools;
import com.jalverio.bioanalisis.utils.SearchReport;
import com.jalverio.bioanalisis.utils.Tools;

/**
 * An activity representing a list of Reports. In single-pane mode this
 * activity presents a list of items, which when touched, lead to a
 * {@link ReportPageViewer}. In two-pane mode, the activity presents the list
 * of items and item details side-by-side.
 * <p>
 * The list of items is a {@link ReportListFragment} and the item details
 * (if present) is a {@link ReportDetailFragment}.
 * <p>
 * This activity also implements the required {@link ReportListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class ReportListActivity extends FragmentActivity implements
ReportListFragment.Callbacks, InitPageFragment.OnFragmentInteractionListener {

	private DBTools db = null;
	/**
	 * True only when the inflated layout contains report_detail_container, which is the two-pane
	 * case.
	 */
	private boolean mTwoPane;
	private long userId;
	/**
	 * Set by deleteReport for the dialog listener.
	 */
	View mDeleteView;
    	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_list);
		db = new DBTools(this);
		if (findViewById(R.id.report_detail_container) != null) {
			// The detail container view is present only in the
			// two-pane layouts.
			mTwoPane = true;
			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ReportListFragment) getSupportFragmentManager().findFragmentById(R.id.report_list)).setActivateOnItemClick(true);
			// The start page is added only when the container is empty, so a fragment restored
			// after a configuration change is kept.
			if (getSupportFragmentManager().findFragmentById(R.id.report_detail_container) == null) {
				// load the start page
				final InitPageFragment listPage = new InitPageFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.report_detail_container, listPage).commit();
			}
		}
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		db = new DBTools(this);
		final SharedPreferences settings = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
		// userId is 0 when nothing is stored under "userId".
		userId = settings.getLong("userId", 0);
		Log.d("CSDebug", "userId = " + userId);		
		if (isNetworkAvailable()){
			// entered is unboxed for the comparison below, so a null return would throw
			// NullPointerException. The store prompt appears only for the values 2 and 15.
			final Integer entered = db.entered(userId);
			Log.d("CSDebug", "entered = " +entered);	
			if (entered == 2 || entered == 15){
				final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(final DialogInterface dialog, final int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	final Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
				            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				            // The market: URI is started only if some activity resolves it. This
				            // avoids ActivityNotFoundException on devices without a store app.
				            if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) startActivity(goToMarket);
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
				    }
				};
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.evaluarApp).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
			}
		}
		
	} 
	
	private boolean isNetworkAvailable(){
	    final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no active network, and that counts as
	    // offline.
	    return networkInfo != null && networkInfo.isConnected();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		if (db != null) {
			db.close();
		} 
	}
			
	/**
	 * Callback method from {@link ReportListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(final String reportId) {

		// Id "0" opens the add-report screen and needs a connection. "9999" opens the start page.
		// Any other id opens that report. Two-pane mode swaps the fragment in
		// report_detail_container; single-pane mode starts an activity.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			if (reportId.equals("0")){
				if (new Tools().isNetworkAvailable(this)){
					final AddReportFragment fragment = new AddReportFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.report_detail_container, fragment).commit();
				}else new Tools().showAlert(R.string.sinConnTitle, R.string.sinConnMesg, this);

			}else if (reportId.equals("9999")){
				final InitPageFragment fragment = new InitPageFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.report_detail_container, fragment).commit();
			}else{
					final Bundle arguments = new Bundle();
					arguments.putString(ReportDetailFragment.ARG_ITEM_ID, reportId);
					final ReportDetailFragment fragment = new ReportDetailFragment();
					fragment.setArguments(arguments);
					// replace, not add, keeps a single detail fragment in the container.
					getSupportFragmentManager().beginTransaction().replace(R.id.report_detail_container, fragment).commit();
			}
		} else {
			Intent detailIntent;
			if (reportId.equals("0")){
				if (new Tools().isNetworkAvailable(this)){
					detailIntent = new Intent(this, AddReport.class);
					startActivity(detailIntent);
				}else new Tools().showAlert(R.string.sinConnTitle, R.string.sinConnMesg, this);
			}else if (reportId.equals("9999")){
				detailIntent = new Intent(this, InitPage.class);
				detailIntent.putExtra(ReportDetailFragment.ARG_ITEM_ID, reportId);
				startActivity(detailIntent);
			}else{
				detailIntent = new Intent(this, ReportPageViewer.class);
				detailIntent.putExtra(ReportDetailFragment.ARG_ITEM_ID, reportId);
				startActivity(detailIntent);
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        // Up does not return here. It falls through the other checks to
        // super.onOptionsItemSelected.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. Use NavUtils to allow
            // users to navigate up one level in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, ReportListActivity.class));
        }
        if (id == R.id.action_about) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		final About about = new About();
        		about.show(getFragmentManager(), "test");

        	}else new Tools().showAlert(R.string.about, R.string.createdBy, this);
            return true;
        }
        if (id == R.id.action_exit) {
            startActivity(new Intent(this, LoginActivity.class));
            // A short toast is used here, while the detail activity uses a long one.
            Toast.makeText(this, R.string.chao, Toast.LENGTH_SHORT).show();
            this.moveTaskToBack(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onFragmentInteraction(Uri uri) {
		
	}
	
    public void search4Report(final View view){
    	if (new Tools().isNetworkAvailable(this)){
    		Log.d("CSDebug", "search4Report..." );
			// Must be called only while the container holds an AddReportFragment or a
			// ReportDetailFragment. Any other fragment, or none, fails the cast in the else
			// branch.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.report_detail_container);
			if (fragment instanceof AddReportFragment){
				((AddReportFragment) fragment).showProgress(true);
				Log.d("CSDebug", "Running AddReportFragment..." );
			}else{
				((ReportDetailFragment) fragment).showProgress(true);
				Log.d("CSDebug", "Running ReportDetailFragment..." );
			}
			
			Toast.makeText(view.getContext(), R.string.updatingReport, Toast.LENGTH_SHORT).show();
			new SearchReport(this, findViewById(R.id.report_detail_container), getSupportFragmentManager(), userId).execute();
			}else{
				new Tools().showAlert(R.string.sinConnTitle, R.string.sinConnMesg, this);
			}
    }
	
    public void deleteReport(final View view){
    	mDeleteView = view;
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	Log.d("CSDebug", "deleting : " + ((TextView) findViewById(R.id.labo)).getText().toString() + "," + ((TextView) findViewById(R.id.usuario)).getText().toString());
		        	// The row is identified by the labo, usuario and pin texts shown in the detail
		        	// pane, read when Yes is pressed, together with userId.
		        	db.deleteReport(((TextView) findViewById(R.id.labo)).getText().toString(), ((TextView) findViewById(R.id.usuario)).getText().toString(), ((TextView) findViewById(R.id.pin)).getText().toString(), userId);
					Toast.makeText(mDeleteView.getContext(), R.string.reportDeleted, Toast.LENGTH_SHORT).show();
					final Bundle arguments = new Bundle();
					// After deletion the detail pane returns to the start page, so the removed
					// report is no longer shown.
					final InitPageFragment fragment = new InitPageFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction().replace(R.id.report_detail_container, fragment).commit();

					// In single-pane mode the list fragment may be absent. In that case the
					// refresh is skipped and only logged.
					final ReportListFragment listFrag = (ReportListFragment) getSupportFragmentManager().findFragmentById(R.id.report_list);
					if (listFrag != null){
						listFrag.refreshData("-1");
					}else Log.d("CSDebug", "listFrag == null");
					
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(R.string.deleteWarning).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }
    
    public void viewAdjuntos(final View view){
		final Intent adjuntos = new Intent(this, Adjuntos.class);
		// The reportId extra is the text of the reportId view, so a ReportDetailFragment showing a
		// stored report must be in the container. Otherwise findViewById returns null and getText
		// throws.
		adjuntos.putExtra("reportId", ((TextView) findViewById(R.id.reportId)).getText().toString());
		startActivity(adjuntos);
    }
    
}
