/*
 * Builds the About dialog from string resources: the about title, the createdBy message and an OK
 * button whose null listener lets the button simply dismiss the dialog.
 */
package com.jalverio.bioanalisis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The About dialog of the menu.
 */
public class About extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about)
                .setMessage(R.string.createdBy)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
