/*
 * Hosts the add-a-report form on phones and starts a search when the form's button calls
 * search4Report. onStart reads the logged-in userId from the USER_INFO preferences. When a network
 * is available, search4Report passes that id, the container view and the fragment manager to
 * SearchReport; otherwise it only shows the no-connection alert.
 */
package com.jalverio.bioanalisis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.jalverio.bioanalisis.utils.SearchReport;
import com.jalverio.bioanalisis.utils.Tools;

/**
 * Single-pane screen holding the AddReportFragment.
 */
public class AddReport extends FragmentActivity {

    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        // On recreation the fragment manager restores the form by itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.report_detail_container, new AddReportFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences settings = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        // This is 0 when no id was stored. It is read on every start, so it follows the latest
        // login.
        userId = settings.getLong("userId", 0);
    }

    public void search4Report(final View view) {
        if (new Tools().isNetworkAvailable(this)) {
            ((AddReportFragment) getSupportFragmentManager().findFragmentById(R.id.report_detail_container)).showProgress(true);
            Toast.makeText(view.getContext(), R.string.updatingReport, Toast.LENGTH_LONG).show();
            new SearchReport(this, findViewById(R.id.report_detail_container), getSupportFragmentManager(), userId).execute();
        } else {
            new Tools().showAlert(R.string.sinConnTitle, R.string.sinConnMesg, this);
        }
    }
}
