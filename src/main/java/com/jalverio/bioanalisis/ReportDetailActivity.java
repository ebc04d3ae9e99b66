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
 * An activity representing a single Report detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link ReportDetailFragment}.
 */
public class ReportDetailActivity extends FragmentActivity implements InitPageFragment.OnFragmentInteractionListener {
    /**
     * Set by deleteReport so the dialog listener can take a context from it.
     */
    View mDeleteView;
	private DBTools db;
	private long userId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
		db = new DBTools(this);
        // Show the Up button in the action bar.
        if (getActionBar() != null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The id is copied from the launching intent under the same key that
            // ReportDetailFragment reads in its onCreate.
            arguments.putString(ReportDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(ReportDetailFragment.ARG_ITEM_ID));
            ReportDetailFragment fragment = new ReportDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.report_detail_container, fragment)
                    .commit();
        }
    }
	
	   /**
	    * The database helper is opened here and closed in onStop, so db is used only while the
	    * activity is started.
	    */
	   @Override
	    protected void onStart() {
		super.onStart();
		db = new DBTools(this);

		// userId is 0 when nothing is stored under "userId". It is
		// passed to SearchReport and to deleteReport.
		SharedPreferences settings = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE); 
		userId = settings.getLong("userId", 0);	
	}
	
    
	@Override
	protected void onStop() {
		super.onStop();
		if (db != null) {
			 db.close();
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
        // Up does not return here. The later id checks fail for it, so it ends in
        // super.onOptionsItemSelected.
        if (id == android.R.id.home) {
            NavUtils.navigateUpTo(this, new Intent(this, ReportListActivity.class));
        }
        if (id == R.id.action_about) {
            // The About dialog uses the framework fragment manager, which exists from API 11.
            // Older devices get a plain alert instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final About about = new About();
                about.show(getFragmentManager(), "test");
            }else new Tools().showAlert(R.string.about, R.string.createdBy, this);
            return true;
        }
        if (id == R.id.action_exit) {
            startActivity(new Intent(this, LoginActivity.class));
            Toast.makeText(this, R.string.chao, Toast.LENGTH_LONG).show();
            // LoginActivity is started, and then the whole task is moved to the back instead of
            // this activity being finished.
            this.moveTaskToBack(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void search4Report(final View view){
    	if (new Tools().isNetworkAvailable(this)){
				// The progress indicator is shown only when the container holds a
				// ReportDetailFragment. SearchReport runs either way.
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.report_detail_container);
				if (fragment instanceof ReportDetailFragment){
					((ReportDetailFragment) fragment).showProgress(true);
				}		
				
				Toast.makeText(view.getContext(), R.string.updatingReport, Toast.LENGTH_LONG).show();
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
		        	// The row is identified by the texts in the labo, usuario and pin views, read
		        	// when Yes is pressed, together with userId.
		        	db.deleteReport(((TextView) findViewById(R.id.labo)).getText().toString(), ((TextView) findViewById(R.id.usuario)).getText().toString(), ((TextView) findViewById(R.id.pin)).getText().toString(), userId);
					Toast.makeText(mDeleteView.getContext(), R.string.reportDeleted, Toast.LENGTH_LONG).show();
					
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(R.string.deleteWarning).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }

	/**
	 * Required by InitPageFragment.OnFragmentInteractionListener, and it has no action here.
	 */
	@Override
	public void onFragmentInteraction(Uri uri) {
		
	}
	
}
