/*
 * Checks login and the report list it opens. A new usuario is created and let in, while empty
 * fields and a wrong password give alerts. The list starts with its two fixed rows, and the rate
 * dialog test relies on DBTools counting each login in entered.
 */
package com.jalverio.bioanalisis;

import static com.jalverio.bioanalisis.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newUserLogsInAndSeesTheList() {
        LoginActivity login = typeLogin("ana", "clave");
        assertTrue(login.isFinishing());
        // DBTools.login creates the unknown usuario, so the stored id is the new row's positive
        // id.
        assertTrue(userId() > 0);
        ReportListActivity list = started(login);
        // A new user has no reports, which leaves only the start and add rows.
        assertEquals(2, list(list).getAdapter().getCount());
    }

    @Test
    public void emptyFieldOrWrongPasswordGivesAlert() {
        LoginActivity empty = typeLogin("ana", "");
        assertEquals(string(R.string.loginEmpty), alertMessage());
        assertNull(shadowOf(empty).getNextStartedActivity());

        // This creates the user first, so the next attempt meets a known usuario with a different
        // password.
        login("ana");
        LoginActivity wrong = typeLogin("ana", "otra");
        assertEquals(string(R.string.loginWrong), alertMessage());
        assertNull(shadowOf(wrong).getNextStartedActivity());
    }

    @Test
    public void listShowsStartAndAddRowsThenReports() {
        login("ana");
        storeOldReport("P100", "1111", "BioAnalisis");
        ReportListActivity activity = org.robolectric.Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 0, string(R.string.inicio), string(R.string.inicioDesc));
        assertRow(list, 1, string(R.string.nuevo), string(R.string.nuevoDesc));
        // The stored report follows the two fixed rows, in the text format the list builds from
        // its columns.
        assertRow(list, 2, "02/01/2010  - BioAnalisis", "Viejo --> Viejo examen");
    }

    private static void assertRow(ListView list, int position, String line1, String line2) {
        // A null convertView makes the adapter build a fresh row to read.
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals(line1, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(line2, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void rateDialogOnSecondLoginOnly() {
        login("ana");
        // The first login shows no rate dialog; only the second one asks.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ReportListActivity second = login("ana");
        assertEquals(string(R.string.evaluarApp), alertMessage());
        // Yes opens the store only where something resolves market:, and here nothing does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
