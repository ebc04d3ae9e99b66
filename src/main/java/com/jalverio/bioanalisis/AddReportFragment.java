/*
 * Inflates the add form together with its progress view, and lets the hosting activity swap
 * between them while a search runs.
 */
package com.jalverio.bioanalisis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The form to add a report: usuario, pin and laboratory. Its button calls the activity's search4Report.
 */
public class AddReportFragment extends Fragment {

    private View mFormView;
    private View mProgressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_report, container, false);
        mFormView = rootView.findViewById(R.id.add_form);
        mProgressView = rootView.findViewById(R.id.add_progress);
        return rootView;
    }

    /**
     * Exactly one of the two views is shown. This relies on the fields set in onCreateView, so it
     * must not be called before the view exists.
     */
    public void showProgress(boolean show) {
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
