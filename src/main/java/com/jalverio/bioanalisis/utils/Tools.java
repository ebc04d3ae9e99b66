/*
 * Small helpers: one shows a titled alert with an OK button from string resources, and the other
 * reports whether the device has a connected network.
 */
package com.jalverio.bioanalisis.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalverio.bioanalisis.R;

public class Tools {

    /**
     * Both arguments are string resource ids. The OK button has no listener, so it only dismisses
     * the dialog.
     */
    public void showAlert(int title, int mesg, Activity activity) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(title);
        adb.setPositiveButton(R.string.ok, null);
        adb.setMessage(mesg);
        adb.create().show();
    }

    public boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A device with no active network gets null here, which gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
