/*
 * Shows the start page layout as a whole screen, the same layout InitPageFragment puts in the
 * pane.
 */
package com.jalverio.bioanalisis;

import android.app.Activity;
import android.os.Bundle;

/**
 * The start page in single-pane mode.
 */
public class InitPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_init_page);
    }
}
