/*
 * Inflates the start page layout for the two-pane detail container. attachToRoot is false because
 * the fragment manager adds the returned view to the container itself.
 */
package com.jalverio.bioanalisis;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The start page, shown in report_detail_container in two-pane mode.
 */
public class InitPageFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_init_page, container, false);
    }
}
