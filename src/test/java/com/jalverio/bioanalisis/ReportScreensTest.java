/*
 * Exercises the list, pager, detail and attachment screens on reports stored before each test. It
 * covers the single-pane layout and, with the sw600dp qualifier, the two-pane layout. Tests open a
 * screen by clicking a list row and press its update, delete or pictures buttons. They then wait
 * for the background work and check the database, the files and what the next screen shows. Rows 0
 * and 1 are always the start and add rows, so stored reports begin at row 2.
 */
package com.jalverio.bioanalisis;

import static com.jalverio.bioanalisis.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalverio.bioanalisis.utils.DBTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    /**
     * Takes usuario, pin and laboratory in groups of three, so the argument count must be a
     * multiple of three. The list is built after storing, so it reads the new rows.
     */
    private static ReportListActivity listWithOldReports(String... usuarioPinLabo) {
        login("ana");
        for (int i = 0; i < usuarioPinLabo.length; i += 3) {
            storeOldReport(usuarioPinLabo[i], usuarioPinLabo[i + 1], usuarioPinLabo[i + 2]);
        }
        return Robolectric.buildActivity(ReportListActivity.class).setup().get();
    }

    /** The pager opened at a stored BioAnalisis report whose data differs from the lab server's. */
    private static ReportPageViewer pagerAtOldReport(String usuario, String pin) {
        ReportListActivity list = listWithOldReports(usuario, pin, "BioAnalisis");
        // Row 2 is the only stored report, right after the two fixed rows.
        clickRow(list, 2);
        return started(list);
    }

    private static void confirmDelete() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the confirm button run before the test checks its effects.
        idle();
    }

    @Test
    public void rowOpensPagerAtThatReport() {
        ReportListActivity list = listWithOldReports("P100", "1111", "BioAnalisis", "P400", "4444", "Medlab");
        // Row 3 is the second stored report.
        clickRow(list, 3);
        ReportPageViewer pager = started(list);
        View page = page(pager);
        assertEquals("P400", text(page, R.id.usuario));
        assertEquals("4444", text(page, R.id.pin));
        assertEquals("Medlab", text(page, R.id.labo));
        // The status line is the updatedOn text followed directly by the stored lastUpdate.
        assertEquals(string(R.string.updatedOn) + "2010-01-02 03:04:05", text(page, R.id.report_text));
        assertEquals("<p>viejo</p>", shadowOf((WebView) page.findViewById(R.id.report_detail)).getLastLoadDataWithBaseURL().data);
        // The stored old report shows no pictures button.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.buttonViewPics).getVisibility());
    }

    @Test
    public void updateFromPagerBringsServerDataBack() {
        ReportPageViewer pager = pagerAtOldReport("P100", "1111");
        String reportId = text(page(pager), R.id.reportId);
        page(pager).findViewById(R.id.report_button).performClick();
        // Waits for the update task, so the stored row is read after the task has written it.
        finishTasks();

        assertTrue(storedRow(reportId).get("htmlReport").contains("Ana Pérez"));
        // The assertions run on a newly started pager, which must already show the updated item.
        ReportPageViewer again = started(pager);
        assertEquals(View.VISIBLE, page(again).findViewById(R.id.buttonViewPics).getVisibility());
        assertTrue(shadowOf((WebView) page(again).findViewById(R.id.report_detail)).getLastLoadDataWithBaseURL().data.contains("Ana Pérez"));
    }

    @Test
    public void expiredPinOnUpdateFromPagerOpensStartPage() {
        ReportPageViewer pager = pagerAtOldReport("P300", "3333");
        page(pager).findViewById(R.id.report_button).performClick();
        finishTasks();
        // An expired pin during an update leaves the pager for the start page activity.
        assertEquals(InitPage.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void updateInTwoPaneRefreshesDetailOrTellsPinExpired() {
        ReportListActivity list = listWithOldReports("P100", "1111", "BioAnalisis", "P300", "3333", "BioAnalisis");
        clickRow(list, 2);
        // In two-pane mode the detail buttons live in the list activity's own view tree.
        list.findViewById(R.id.report_button).performClick();
        finishTasks();
        WebView web = list.findViewById(R.id.report_detail);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ana Pérez"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.buttonViewPics).getVisibility());
        // The progress area is hidden again once the update has finished.
        assertEquals(View.GONE, list.findViewById(R.id.report_progress_div).getVisibility());

        clickRow(list, 3);
        list.findViewById(R.id.report_button).performClick();
        finishTasks();
        assertEquals(string(R.string.pinVencidoUpdMesg), alertMessage());
        // A refused update leaves the stored HTML as it was.
        assertEquals("<p>viejo</p>", storedRow(text(list.findViewById(R.id.report_detail_container), R.id.reportId)).get("htmlReport"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deleteInTwoPaneRemovesReportAndAttachments() {
        ReportListActivity list = login("ana");
        clickRow(list, 1);
        // Adds a fresh report so that it has a downloaded attachment whose file can be checked.
        search(list, "P100", "1111", "BioAnalisis");
        String reportId = text(list.findViewById(R.id.report_detail_container), R.id.reportId);
        Application app = RuntimeEnvironment.getApplication();
        DBTools db = new DBTools(app);
        // The attachment's id is also its file name, so it is read before the delete removes the
        // row.
        String file = db.getAdjuntos(reportId).get(0).get("id");

        list.findViewById(R.id.report_del_button).performClick();
        confirmDelete();
        assertTrue(storedRow(reportId).isEmpty());
        // DBTools.deleteAdjuntos removes both the rows and the files named by their ids.
        assertTrue(db.getAdjuntos(reportId).isEmpty());
        db.close();
        assertFalse(app.getFileStreamPath(file).exists());
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.report_detail_container) instanceof InitPageFragment);
        // The list is back to the two fixed rows only.
        assertEquals(2, list(list).getAdapter().getCount());
    }

    @Test
    public void deleteFromPagerRestartsList() {
        ReportPageViewer pager = pagerAtOldReport("P100", "1111");
        String reportId = text(page(pager), R.id.reportId);
        page(pager).findViewById(R.id.report_del_button).performClick();
        confirmDelete();

        assertTrue(storedRow(reportId).isEmpty());
        assertTrue(pager.isFinishing());
        Intent next = shadowOf(pager).getNextStartedActivity();
        assertEquals(ReportListActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested bitwise because other flags may be set on the same intent.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void picturesButtonListsAttachments() {
        ReportPageViewer pager = started(addReport("P100", "1111", "BioAnalisis"));
        page(pager).findViewById(R.id.buttonViewPics).performClick();
        // The pictures button starts Adjuntos for the current report.
        Adjuntos adjuntos = started(pager);
        ListView list = adjuntos.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("rx1.png", text(row, R.id.adjuntoNombre));
        assertEquals("Radiografía de tórax", text(row, R.id.adjuntoComment));
    }

    @Test
    public void startRowOpensStartPage() {
        ReportListActivity list = login("ana");
        clickRow(list, 0);
        InitPage start = started(list);
        // The start page text is read from the new activity's whole window.
        assertEquals(string(R.string.initText), text(start.getWindow().getDecorView(), R.id.init_text));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void startRowShowsStartPageInPane() {
        ReportListActivity list = login("ana");
        // Clicking row 1 first puts the add form in the pane, so row 0 has something to replace.
        clickRow(list, 1);
        clickRow(list, 0);
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.report_detail_container) instanceof InitPageFragment);
    }

    @Test
    public void menuAboutExitAndUp() {
        ReportListActivity list = login("ana");
        shadowOf(list).clickMenuItem(R.id.action_about);
        // Lets the dialog fragment show before its message is read.
        idle();
        assertEquals(string(R.string.createdBy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(list).clickMenuItem(R.id.action_exit);
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Exit both returns to the login screen and shows the goodbye toast.
        assertEquals(string(R.string.chao), ShadowToast.getTextOfLatestToast());

        ReportPageViewer pager = pagerAtOldReport("P100", "1111");
        // Up goes through Activity.navigateUpTo, which Robolectric does not record: what shows is the Up affordance.
        assertTrue((pager.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The click only has to run without throwing.
        shadowOf(pager).clickMenuItem(android.R.id.home);
    }

    @Test
    public void detailActivityShowsUpdatesAndDeletes() {
        listWithOldReports("P100", "1111", "BioAnalisis");
        String reportId = storedRowId();
        // The detail activity is opened straight from an intent carrying the report id, without
        // going through the list.
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                new Intent().putExtra(ReportDetailFragment.ARG_ITEM_ID, reportId)).setup().get();
        assertEquals("P100", ((TextView) detail.findViewById(R.id.usuario)).getText().toString());

        detail.findViewById(R.id.report_button).performClick();
        finishTasks();
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.report_detail)).getLastLoadDataWithBaseURL().data.contains("Ana Pérez"));

        detail.findViewById(R.id.report_del_button).performClick();
        confirmDelete();
        assertTrue(storedRow(reportId).isEmpty());
        // Deleting from the detail screen is confirmed with the reportDeleted toast.
        assertEquals(string(R.string.reportDeleted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds the stored test report's id for the logged-in user; DBTools.getReportId gives "0" when
     * there is none.
     */
    private static String storedRowId() {
        DBTools db = new DBTools(RuntimeEnvironment.getApplication());
        String reportId = db.getReportId("BioAnalisis", "P100", "1111", userId());
        db.close();
        return reportId;
    }
}
