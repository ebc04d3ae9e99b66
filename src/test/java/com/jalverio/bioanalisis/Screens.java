/*
 * Helpers that drive the app's activities under Robolectric the way a user would: typing into
 * views, clicking, and building whatever activity the previous one launched. Background work is
 * settled in two steps: finishTasks waits for the serial AsyncTask executor, then idle runs the
 * main looper so that posted results reach the views. The remaining helpers read back what
 * screens, dialogs, shared preferences and the local database hold, so tests can compare them. The
 * id of the logged-in user comes from the USER_INFO preferences, so storeOldReport ties its row to
 * whoever logged in last, or to 0 if nobody has.
 */
package com.jalverio.bioanalisis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalverio.bioanalisis.utils.DBTools;
import com.jalverio.bioanalisis.utils.Report;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives the app's screens as a user does; the lab servers are the stand-in of stubs/, which must be running. */
final class Screens {

    static LoginActivity typeLogin(String usuario, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the text is set; the login screen is returned whether or not the login worked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginUser)).setText(usuario);
        ((TextView) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Logs in and opens the screen that the login starts. */
    static ReportListActivity login(String usuario) {
        // If the login fails and starts nothing, the intent read in started is null and the call
        // fails there instead of returning.
        return (ReportListActivity) started(typeLogin(usuario, "clave"));
    }

    /** Sets up the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The intent is handed to the new activity, so its extras reach it as they would on a
            // device.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that can't be loaded fails the test as an assertion rather than as a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static ListView list(FragmentActivity activity) {
        // The fragment in R.id.report_list must be a ListFragment, or the cast throws.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.report_list)).getListView();
    }

    static void clickRow(FragmentActivity activity, int position) {
        ListView list = list(activity);
        // A fresh row view is built for the click, and the position doubles as the row id; idle
        // then runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Fills the add-a-report form in report_detail_container and presses its button; waits for the answer. */
    static void search(FragmentActivity activity, String usuario, String pin, String labo) {
        View form = activity.findViewById(R.id.report_detail_container);
        ((TextView) form.findViewById(R.id.usuario)).setText(usuario);
        ((TextView) form.findViewById(R.id.pin)).setText(pin);
        ((Spinner) form.findViewById(R.id.labo)).setSelection(
                Arrays.asList(activity.getResources().getStringArray(R.array.labos)).indexOf(labo));
        // The indexOf above gives -1 for a lab name missing from R.array.labos.
        form.findViewById(R.id.search_button).performClick();
        // Waiting here means the search's answer is already on screen when the method returns.
        finishTasks();
    }

    /** Logs in, opens the add-a-report screen (single-pane) and searches that report there. */
    static AddReport addReport(String usuario, String pin, String labo) {
        ReportListActivity list = login("ana");
        // Row 1 must start AddReport, or the cast in started fails.
        clickRow(list, 1);
        AddReport add = started(list);
        search(add, usuario, pin, labo);
        return add;
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void finishTasks() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("task still running");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Only after the tasks end can the main looper deliver their onPostExecute results.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the pager's current page. */
    static View page(ReportPageViewer pager) {
        ViewPager viewPager = pager.findViewById(R.id.viewPager);
        // instantiateItem hands back the fragment the adapter already holds for the current
        // position.
        return ((ReportDetailFragment) ((FragmentStatePagerAdapter) viewPager.getAdapter())
                .instantiateItem(viewPager, viewPager.getCurrentItem())).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static long userId() {
        // Gives 0 when no user id was stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getLong("userId", 0);
    }

    /** Stores a report of the logged-in user whose data differs from the lab server's. */
    static String storeOldReport(String usuario, String pin, String labo) {
        DBTools db = new DBTools(RuntimeEnvironment.getApplication());
        // Old fixed values make any later refresh from the server show up as changed fields.
        String reportId = db.insertReport(new Report.ReportItem("0", "Viejo", "X-1", "2010-01-02 03:04", labo, usuario,
                pin, "Viejo examen", "<p>viejo</p>", "2010-01-02 03:04:05", 0, userId()));
        db.close();
        return reportId;
    }

    static HashMap<String, String> storedRow(String reportId) {
        DBTools db = new DBTools(RuntimeEnvironment.getApplication());
        // The id is kept as text; a non-numeric id throws NumberFormatException here.
        HashMap<String, String> row = db.getReportInfo(Integer.parseInt(reportId));
        db.close();
        return row;
    }
}
