/*
 * Drives the adding of a report through the single-pane and two-pane screens. It checks what ends
 * up in the database, in the attachment files and in the alerts. Each test picks a usuario and pin
 * pair and asserts its outcome: a stored report, an expired-pin alert, a connection alert or a
 * no-network alert.
 */
package com.jalverio.bioanalisis;

import static com.jalverio.bioanalisis.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.jalverio.bioanalisis.utils.DBTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddReportTest {

    @Test
    public void singlePaneAddStoresReportAndOpensPagerAtIt() {
        AddReport add = addReport("P100", "1111", "BioAnalisis");

        ReportPageViewer pager = started(add);
        assertEquals("P100", text(page(pager), R.id.usuario));
        String reportId = text(page(pager), R.id.reportId);
        // The stored row itself, not just the screen, must carry the downloaded HTML.
        assertTrue(storedRow(reportId).get("htmlReport").contains("<h1>Ana Pérez</h1>"));

        Application app = RuntimeEnvironment.getApplication();
        DBTools db = new DBTools(app);
        List<HashMap<String, String>> adjuntos = db.getAdjuntos(reportId);
        db.close();
        assertEquals(1, adjuntos.size());
        assertEquals("Radiografía de tórax", adjuntos.get(0).get("comment"));
        // Comparing the length with the file under stubs/adjuntos shows the whole attachment was
        // written under its id, the name Adjuntos later opens.
        assertEquals(new File("stubs/adjuntos/rx1.png").length(), app.getFileStreamPath(adjuntos.get(0).get("id")).length());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneAddShowsReportInPaneAndHighlightsIt() {
        ReportListActivity list = login("ana");
        // Row 1 is the add-a-report row, because DBTools.getAllReports sorts reportId 9999 first
        // and reportId 0 second.
        clickRow(list, 1);
        search(list, "P400", "4444", "Centro de Diagnostico Americano");

        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.report_detail_container) instanceof ReportDetailFragment);
        assertEquals("P400", text(list.findViewById(R.id.report_detail_container), R.id.usuario));
        WebView web = list.findViewById(R.id.report_detail);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Luis Mora"));
        // There are three rows: the two fixed ones plus the new report, which is checked at
        // position 2.
        assertEquals(3, list(list).getAdapter().getCount());
        assertEquals(2, list(list).getCheckedItemPosition());
    }

    @Test
    public void fisioUserReachesFisioService() {
        AddReport add = addReport("F200", "2222", "Medlab");

        ReportPageViewer pager = started(add);
        assertTrue(storedRow(text(page(pager), R.id.reportId)).get("htmlReport").contains("Carla Ruiz"));
    }

    @Test
    public void expiredPinGivesAlertAndStartPage() {
        AddReport add = addReport("P300", "3333", "BioAnalisis");

        assertEquals(string(R.string.pinVencidoMesg), alertMessage());
        // With an expired pin, the pane goes back to the start page and no pager is started.
        assertTrue(add.getSupportFragmentManager().findFragmentById(R.id.report_detail_container) instanceof InitPageFragment);
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void unknownPinGivesConnectionAlert() {
        AddReport add = addReport("P100", "0000", "BioAnalisis");

        // A pin with no matching report gives the connection alert rather than the expired-pin
        // one, and opens nothing.
        assertEquals(string(R.string.connIssueMesg), alertMessage());
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void noNetworkGivesAlert() {
        ReportListActivity list = login("ana");
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the active network makes the connectivity check report that no network is
        // available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickRow(list, 1);

        assertEquals(string(R.string.sinConnMesg), alertMessage());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
