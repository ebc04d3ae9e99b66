package com.jalverio.bioanalisis;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host (README's start command; not in the default test run):
 * launches LoginActivity, logs in with -Dlogin.user and -Dlogin.password, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        LoginActivity login = Screens.typeLogin(System.getProperty("login.user", ""), System.getProperty("login.password", ""));
        if (!login.isFinishing()) {
            System.out.println("LoginActivity: " + Screens.alertMessage());
            return;
        }
        ReportListActivity reports = Screens.started(login);
        ListView list = Screens.list(reports);
        System.out.println("ReportListActivity, userId " + Screens.userId() + ":");
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
