/*
 * Looks up a lab report on a background thread and then shows it. doInBackground reads the user,
 * pin and lab from the form view and calls getReport. getReport picks a server host from the lab
 * name, POSTs the user and pin over HTTPS, scans the returned HTML line by line for meta tags,
 * saves the report through DBTools and downloads each attachment into app-private files. The
 * fields mItem and reportContent carry the parsed item and the raw HTML from the background step
 * to onPostExecute. onPostExecute then branches on mItem.nombre: empty means a failed lookup,
 * "examenVencido" means an expired pin, and anything else shows the report in the detail pane or
 * in a new activity.
 */
package com.jalverio.bioanalisis.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalverio.bioanalisis.AddReportFragment;
import com.jalverio.bioanalisis.InitPage;
import com.jalverio.bioanalisis.InitPageFragment;
import com.jalverio.bioanalisis.R;
import com.jalverio.bioanalisis.ReportDetailFragment;
import com.jalverio.bioanalisis.ReportListFragment;
import com.jalverio.bioanalisis.ReportPageViewer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * doInBackground ignores its String params and always returns null, so the real outcome reaches
 * onPostExecute through the mItem field rather than through the result argument.
 */
public class SearchReport extends AsyncTask<String, String, String> {

    /**
     * A database helper is built for every task instance, because this field is still null when
     * the constructor runs.
     */
    private DBTools db = null;

    /**
     * Form view that holds the usuario, pin and labo widgets; whether labo is a Spinner later
     * decides between inserting and updating the report row.
     */
    View newReport;
    Activity reportActivity;
    FragmentManager vFmgr;
    /**
     * Collects every response line with no separators; the attachment parsing in getReport
     * searches this joined text.
     */
    StringBuffer reportContent;
    private long userId;
    /**
     * Written by getReport on the background thread and read by onPostExecute on the main thread.
     */
    Report.ReportItem mItem;

    public SearchReport(Activity activity, View view, FragmentManager fm, long iUserId) {
        if (db==null) {
            db= new DBTools(activity);
        }
        reportContent=new StringBuffer("");
        newReport = view;
        reportActivity = activity;
        vFmgr = fm;
        userId = iUserId;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("CSDebug", "doInBackground...");
        String result = null;
        try {
            if (newReport != null) {
                Log.d("CSDebug", "newReport not null...");
                // Values are read straight from the widgets; both branches below pass the same
                // user and pin and differ only in how the lab name is obtained.
                TextView usr = (TextView) newReport.findViewById(R.id.usuario);
                Log.d("CSDebug", "usuario = " + usr.getText());
                TextView pin = (TextView) newReport.findViewById(R.id.pin);
                String slabo = "";
                // A Spinner supplies the selected list entry as the lab name, while a TextView
                // supplies its fixed text.
                if (newReport.findViewById(R.id.labo) instanceof Spinner) {
                    Spinner labo = (Spinner) newReport.findViewById(R.id.labo);
                    Log.d("CSDebug", "labo = " + labo.getSelectedItem().toString());
                    slabo = labo.getSelectedItem().toString();
                    mItem = getReport(usr.getText().toString(), pin.getText().toString(), slabo);
                } else {
                    TextView labo = (TextView) newReport.findViewById(R.id.labo);
                    Log.d("CSDebug", "labo = " + labo.getText());
                    slabo = labo.getText().toString();
                    mItem = getReport(usr.getText().toString(), pin.getText().toString(), slabo);
                }
            } else {
                Log.d("CSDebug", "newReport == null !!!! ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("CSDebug", "onPostExecute...");

        // Every branch below dereferences mItem, so this relies on getReport having run in
        // doInBackground.
        Log.d("CSDebug", "Getting report with ID " + mItem.reportId);

        // An empty name comes from the catch block in getReport, or from a nombre meta tag whose
        // content is empty. Both cases are treated as a connection problem.
        if (mItem.nombre.equals("")) {
            // The detail container may hold either fragment type, so each is checked and its
            // progress indicator is turned off before the alert is shown.
            if (vFmgr
                    .findFragmentById(R.id.report_detail_container) instanceof ReportDetailFragment) {
                ReportDetailFragment resultFrag = (ReportDetailFragment) vFmgr
                        .findFragmentById(R.id.report_detail_container);
                resultFrag.showProgress(false);
            }
            if (vFmgr.findFragmentById(R.id.report_detail_container) instanceof AddReportFragment) {
                AddReportFragment resultFrag = (AddReportFragment) vFmgr
                        .findFragmentById(R.id.report_detail_container);
                resultFrag.showProgress(false);
            }
            Tools tools = new Tools();
            tools.showAlert(R.string.connIssueTitle, R.string.connIssueMesg,
                    reportActivity);
        } else {
            Log.d("CSDebug", "nombre=" + mItem.nombre + " - " + mItem.nombre.equals("examenVencido"));
            // Set by getReport when the response contains the expired-pin heading; in that case no
            // report row was inserted or updated.
            if (mItem.nombre.equals("examenVencido")) {
                //examenVencido

                if (reportActivity.findViewById(R.id.report_detail_container) != null) {
                    if (vFmgr
                            .findFragmentById(R.id.report_detail_container) instanceof AddReportFragment) {
                        AddReportFragment resultFrag = (AddReportFragment) vFmgr
                                .findFragmentById(R.id.report_detail_container);
                        resultFrag.showProgress(false);
                        Tools tools = new Tools();
                        tools.showAlert(R.string.pinVencidoTitle,
                                R.string.pinVencidoMesg, reportActivity);

                        Log.d("CSDebug",
                                "Will replace existing fragment.");
                        // The report id comes from db.getReportId, because the insert step is
                        // skipped for expired pins. It may therefore be the "0" that getReport
                        // treats as no stored row.
                        Bundle arguments = new Bundle();
                        arguments.putString("com.jalverio.bioanalisis.reportId", mItem.reportId);
                        InitPageFragment fragment = new InitPageFragment();
                        fragment.setArguments(arguments);

                        vFmgr.beginTransaction()
                                .replace(R.id.report_detail_container, fragment)
                                .commit();

                        // The list pane is optional even when the detail pane exists, so a null
                        // lookup is only logged.
                        ReportListFragment listFrag = (ReportListFragment) vFmgr
                                .findFragmentById(R.id.report_list);
                        if (listFrag != null) {
                            listFrag.refreshData("9999");
                        } else {
                            Log.d("CSDebug", "listFrag == null");
                        }
                    } else {
                        // Any container content other than AddReportFragment is cast to
                        // ReportDetailFragment here and gets the update variant of the expired-pin
                        // message.
                        ReportDetailFragment resultFrag = (ReportDetailFragment) vFmgr
                                .findFragmentById(R.id.report_detail_container);
                        resultFrag.showProgress(false);
                        Tools tools = new Tools();
                        tools.showAlert(R.string.pinVencidoTitle,
                                R.string.pinVencidoUpdMesg, reportActivity);

                    }
                } else {
                    // Single-pane layout: InitPage receives the report id through the same extra
                    // key that the fragment arguments use.
                    Log.d("CSDebug", "Start new activity");
                    Intent detailIntent = new Intent(reportActivity
                            , InitPage.class);
                    detailIntent.putExtra("com.jalverio.bioanalisis.reportId",
                            mItem.reportId);
                    reportActivity.startActivity(detailIntent);
                }
            } else {
                // Normal result: the report row is already stored, so only its id has to be passed
                // on.
                if (reportActivity.findViewById(R.id.report_detail_container) != null) {
                    // A detail fragment that is already shown is refreshed with the new id instead
                    // of being replaced. The list is refreshed as well, so a newly inserted report
                    // appears in it.
                    if (vFmgr
                            .findFragmentById(R.id.report_detail_container) instanceof ReportDetailFragment) {
                        Log.d("CSDebug",
                                "Will update info in existing fragment..");
                        ReportDetailFragment resultFrag = (ReportDetailFragment) vFmgr
                                .findFragmentById(R.id.report_detail_container);
                        if (resultFrag != null) {
                            resultFrag.refreshData(mItem.reportId);
                            resultFrag.showProgress(false);
                        } else {
                            Log.d("CSDebug", "resultFrag == null");
                        }

                        ReportListFragment listFrag = (ReportListFragment) vFmgr
                                .findFragmentById(R.id.report_list);
                        if (listFrag != null) {
                            listFrag.refreshData(mItem.reportId);
                        } else {
                            Log.d("CSDebug", "listFrag == null");
                        }
                    } else {
                        // The container holds something other than a detail fragment, so when a
                        // list pane exists it is swapped for a new ReportDetailFragment built from
                        // the report id.
                        ReportListFragment listFrag = (ReportListFragment) vFmgr
                                .findFragmentById(R.id.report_list);
                        if (listFrag != null) {
                            Log.d("CSDebug",
                                    "Will replace existing fragment...");
                            Bundle arguments = new Bundle();
                            arguments.putString("com.jalverio.bioanalisis.reportId", mItem.reportId);
                            ReportDetailFragment fragment = new ReportDetailFragment();
                            fragment.setArguments(arguments);

                            vFmgr.beginTransaction()
                                    .replace(R.id.report_detail_container, fragment)
                                    .commit();

                            listFrag.refreshData(mItem.reportId);
                        } else {
                            ((AddReportFragment) vFmgr
                                    .findFragmentById(R.id.report_detail_container)).showProgress(false);
                            Log.d("CSDebug", "listFrag == null");
                            // With no list pane, the container content is treated as
                            // AddReportFragment to stop its progress indicator, and the report
                            // opens in ReportPageViewer instead.
                            Intent detailIntent = new Intent(reportActivity
                                    , ReportPageViewer.class);
                            detailIntent.putExtra("com.jalverio.bioanalisis.reportId",
                                    mItem.reportId);
                            reportActivity.startActivity(detailIntent);
                        }
                    }
                } else {
                    // Single-pane layout: the report always opens in its own ReportPageViewer
                    // activity.
                    Intent detailIntent = new Intent(reportActivity
                            , ReportPageViewer.class);
                    detailIntent.putExtra("com.jalverio.bioanalisis.reportId",
                            mItem.reportId);
                    reportActivity.startActivity(detailIntent);
                }
            }
        }
    }

    /**
     * Builds the report item, writes it to the database and fetches its attachments; it also
     * stores the item in mItem. On any exception the item comes back with an empty nombre and
     * whatever fields had already been set.
     */
    private Report.ReportItem getReport(String usuario, final String pin, String labo) {
        Log.d("CSDebug", "getReport...");
        Report.ReportItem rItem = new Report.ReportItem();
        HttpsURLConnection urlConnection = null;
        try {
            // Each check below either sets its own host or copies the previous result, so the lab
            // name that matches decides hostName5. For example, the second lab name sets hostName1
            // and every later step copies it, and an unknown lab keeps the default host from the
            // first check. "Prueba" overrides everything at the end.
            String hostName="";
            String hostName1="";
            String hostName2="";
            String hostName3="";
            String hostName4="";
            String hostName5="";

            // Pick the server host for the selected laboratory
            if (labo.equals("BioAnalisis")) {
                hostName = "host-a.example";
            } else {
                hostName = "192.168.0.24";
            }
            if (labo.equals("Centro de Diagnostico Americano")) {
                hostName1 = "host-b.example";
            } else {
                hostName1 = hostName;
            }
            if (labo.equals("Clínica Radiológica de Oriente")) {
                hostName2 = "host-c.example";
            } else {
                hostName2 = hostName1;
            }
            if (labo.equals("Hospital Bautista de Nicaragua")) {
                hostName3 = "host-d.example";
            } else {
                hostName3 = hostName2;
            }
            if (labo.equals("Hospital Sumedico")) {
                hostName4 = "host-e.example";
            } else {
                hostName4 = hostName3;
            }
            if(labo.equals("Medlab")){
                hostName5 = "host-f.example";
            }else {
                hostName5 = hostName4;
            }
            if(labo.equals("Prueba")){
                hostName5 = "192.168.0.24";
            }
            // Names starting with "F" in either case use the Fisio path, except for the lab in the
            // first check. For example, user "f12" with any other lab posts to
            // /PatientFisioDetails4.
            String URL = "https://" + hostName5 + "/PatientLabDetails4";
            if (usuario.toUpperCase().startsWith("F") && !labo.equals("BioAnalisis")) {
                URL = "https://" + hostName5 +
                        "/PatientFisioDetails4";
            }

            // Form-encoded body. ISO-8859-1 is used so accented characters are percent-encoded as
            // single bytes, the same charset used below to read the response.
            String urlParameters = "usuario=" + URLEncoder.encode(usuario, "ISO-8859-1") + "&pin="
                    + URLEncoder.encode(pin, "ISO-8859-1");

            // Defaults are set before the request, so "Pendiente" and the "user / pin" name stay
            // in place when the response lacks those tags. A reportId of "0" from getReportId
            // leads to an insert further down.
            rItem.usuario=usuario;
            rItem.pin=pin;
            rItem.labo=labo;
            rItem.reportId=db.getReportId(labo, usuario, pin, userId);
            rItem.exams="Pendiente";
            rItem.nombre=usuario+" / "+pin;
            rItem.lastUpdate=db.getNow();
            rItem.fecha = db.getNow();

            // Create the connection
            URL url = new URL(URL);
            urlConnection = (HttpsURLConnection) url
                    .openConnection();

            // doOutput must be enabled before getOutputStream, which sends the body written below.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // For error status codes getInputStream throws an IOException, which lands in the
            // catch block and empties nombre.
            InputStream inputStream = urlConnection.getInputStream();
            String charset = "ISO-8859-1";
            InputStreamReader inputStreamReader = new InputStreamReader(
                    inputStream, charset);

            BufferedReader in = new BufferedReader(inputStreamReader);

            String inputLine;
            inputLine = in.readLine();
            int noAdjuntos=0;
            while (inputLine != null) {
                Log.d("CSDebug", "line=" + inputLine);
                // Lines are joined with no newline, so a tag that starts a line follows directly
                // after the "\">" of the tag before it. The attachment parsing below relies on
                // that.
                reportContent.append(inputLine);

                // The marker can appear anywhere in a line. A nombre meta tag that comes later in
                // the response would overwrite this value.
                if (inputLine.indexOf("<h1 style='color:red'>El pin est&aacute; vencido.</h1>")>=0) {
                    Log.d("CSDebug", "Vencido");
                    rItem.nombre="examenVencido";
                }

                // Each tag must start its line. The value is what lies between the fixed prefix
                // and the last two characters, so a line such as <meta name="exams" content="A,B">
                // gives A,B.
                if (inputLine.startsWith("<meta name=\"exams\" content=\"")) {
                    Log.d("CSDebug","exams="+inputLine.substring("<meta name=\"exams\" content=\"".length(),inputLine.length()-2));
                    rItem.exams =inputLine.substring("<meta name=\"exams\" content=\"".length(),inputLine.length()-2);
                }

                if (inputLine.startsWith("<meta name=\"no_lab_prescription\" content=\"")) {
                    Log.d("CSDebug","no_lab_prescription="+inputLine.substring("<meta name=\"no_lab_prescription\" content=\"".length(),inputLine.length()-2));
                    rItem.no_lab_prescription =inputLine.substring("<meta name=\"no_lab_prescription\" content=\"".length(),inputLine.length()-2);
                }

                if (inputLine.startsWith("<meta name=\"nombre\" content=\"")) {
                    Log.d("CSDebug","nombre="+inputLine.substring("<meta name=\"nombre\" content=\"".length(),inputLine.length()-2));
                    rItem.nombre =inputLine.substring("<meta name=\"nombre\" content=\"".length(),inputLine.length()-2);
                }

                if (inputLine.startsWith("<meta name=\"fecha\" content=\"")) {
                    String sFecha=inputLine.substring("<meta name=\"fecha\" content=\"".length(),inputLine.length()-2);
                    Log.d("CSDebug","fecha="+sFecha);
                    // Reorder the date to year-month-day, keeping any trailing part
                    sFecha=sFecha.substring(6,10)+"-"+sFecha.substring(3,5)+"-"+sFecha.substring(0,2)+sFecha.substring(10);
                    Log.d("CSDebug","fecha="+sFecha);
                    rItem.fecha = sFecha;
                }

                if (inputLine.startsWith("<meta name=\"adjuntos\" content=\"")) {
                    Log.d("CSDebug","adjuntos="+inputLine.substring("<meta name=\"adjuntos\" content=\"".length(),inputLine.length()-2));
                    // A content value that is not a number throws NumberFormatException, which
                    // empties nombre through the catch block.
                    noAdjuntos=Integer.parseInt(inputLine.substring("<meta name=\"adjuntos\" content=\"".length(),inputLine.length()-2));
                }

                inputLine = in.readLine();
            }
            rItem.noAdjuntos=noAdjuntos;
            rItem.htmlReport=reportContent.toString();
            rItem.userId=userId;
            Log.d("CSDebug","reportId="+rItem.reportId);
            Log.d("CSDebug","nombre="+rItem.nombre);
            Log.d("CSDebug","userId="+rItem.userId);

            // Expired reports are neither stored nor given attachments.
            if(!rItem.nombre.equals("examenVencido")) {
                // A new row is inserted only for a Spinner-based search with no stored id. Every
                // other case updates the row and deletes its old attachment rows, which the loop
                // below adds again.
                if (newReport.findViewById(R.id.labo) instanceof Spinner && rItem.reportId.equals("0")) {
                    Log.d("CSDebug", "Creating report ::::))))))))");
                    rItem.reportId = db.insertReport(rItem);
                    Log.d("CSDebug", "reportId generated =" + rItem.reportId);
                } else {
                    Log.d("CSDebug", "UPDATING report ::::))))))))");
                    db.updateReport(rItem);
                    db.deleteAdjuntos(rItem.reportId,userId);
                }

                // Parse the attachment meta tags, store each one and download its file
                if (noAdjuntos > 0) {

                    int j = 0;
                    String sHeap=reportContent.toString();
                    String toFind = "<meta name=\"adjuntosGet1\" content=\"";
                    // sContent starts at the first attachment URL tag. If that tag is missing,
                    // indexOf returns -1, substring throws and the lookup fails.
                    String sContent=sHeap.substring(sHeap.indexOf(toFind));
                    // Each attachment j is expected to have five tags in a fixed order (Get, Tipo,
                    // Comment, Nombre, Size), each ending in "\">" and each starting right where
                    // the tag before it ended.
                    for (j = 1; j <= noAdjuntos; j++) {

                        //<meta name="adjuntosGet1" content="...">
                        HashMap<String, String> values = new HashMap<String, String>();
                        values.put("reportId",rItem.reportId);
                        values.put("userId",String.valueOf(userId));
                        values.put("orden",String.valueOf(j));
                        // Offset of the value inside the tag. For j = 1 it is 24 + 1 + 11 = 36
                        // characters, and for j = 10 the number adds one more.
                        int stringLen = "<meta name=\"adjuntosGet".length() + String.valueOf(j).length() + "\" content=\"".length();
                        int i2=sContent.indexOf("\">");
                        String adjUrl = sContent.substring(stringLen, i2);
                        values.put("adjUrl",adjUrl);
                        Log.d("CSDEBUG", "adjUrl = " + adjUrl);
                        // Skips past the closing "\">" so the next tag starts at position 0, which
                        // the fixed offset above requires.
                        sContent=sContent.substring(i2+2);

                        ///<meta name="adjuntosTipo1" content="">
                        stringLen = "<meta name=\"adjuntosTipo".length() + String.valueOf(j).length() + "\" content=\"".length();
                        i2=sContent.indexOf("\">");
                        String tipo = sContent.substring(stringLen, i2);
                        values.put("tipo",tipo);
                        Log.d("CSDEBUG", "tipo = " + tipo);
                        sContent=sContent.substring(i2+2);

                        ///<meta name="adjuntosComment1" content="">
                        stringLen = "<meta name=\"adjuntosComment".length() + String.valueOf(j).length() + "\" content=\"".length();
                        i2=sContent.indexOf("\">");
                        String adjComment = sContent.substring(stringLen, i2);
                        values.put("comment",adjComment);
                        Log.d("CSDEBUG", "adjComment = " + adjComment);
                        sContent=sContent.substring(i2+2);

						///<meta name="adjuntosNombre1" content="...">
                        stringLen = "<meta name=\"adjuntosNombre".length() + String.valueOf(j).length() + "\" content=\"".length();
                        i2=sContent.indexOf("\">");
                        String adjNombre = sContent.substring(stringLen, i2);
                        values.put("nombre",adjNombre);
                        Log.d("CSDEBUG", "nombre = " + adjNombre);
                        sContent=sContent.substring(i2+2);

						///<meta name="adjuntosSize1" content="2223023">
                        stringLen = "<meta name=\"adjuntosSize".length() + String.valueOf(j).length() + "\" content=\"".length();
                        i2=sContent.indexOf("\">");
                        String adjSize = sContent.substring(stringLen, i2);
                        values.put("size",adjSize);
                        Log.d("CSDEBUG", "adjSize = " + adjSize);
                        sContent=sContent.substring(i2+2);

                        long takenId;
                        // The new attachment row id becomes the local file name, so each download
                        // lands in its own file.
                        takenId = db.insertAdjunto(values);
                        // A failed download throws out of the loop, so later attachments are not
                        // stored and the search is reported as failed.
                        downloadFile(adjUrl, takenId + "");
                    }
                }
            }
            //log files
            String[] files = newReport.getContext().fileList();
            for (String filename : files) {
                System.out.println("File found : " + filename);
            }

        } catch (Exception e) {
            // Any failure is signalled to onPostExecute through an empty nombre. Database writes
            // made before the failure are kept.
            e.printStackTrace();
            rItem.nombre="";
        } finally {
            // Close the connection, also when the request or the attachments failed
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Also published through mItem, because doInBackground only stores the return value and
        // never hands it to onPostExecute.
        mItem = rItem;
        return rItem;
    }

    /**
     * Streams the attachment at url into a private file named takenId, replacing any existing file
     * with that name. For example, row id 42 is saved as file "42".
     */
    private void downloadFile(String url, String takenId) throws IOException {
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            URL adjUrl = new URL(url);
            // The URL content object is cast to an InputStream; any other content type throws
            // ClassCastException, which is not an IOException and is not caught here.
            Object responseObj = adjUrl.getContent();
            is = (InputStream) responseObj;

            fileOutputStream = reportActivity.openFileOutput(takenId, Context.MODE_PRIVATE);
            // Copies 1024-byte chunks and writes only the count actually read, because the last
            // read may fill just part of the buffer.
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ((bufferLength = is.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A missing attachment fails the search, so it is not shown as a complete report
            throw e;
        } finally {
            // Closes the streams again on every path. Closing a stream that is already closed has
            // no effect, so this is harmless after a successful copy.
            if (fileOutputStream != null) fileOutputStream.close();
            if (is != null) is.close();
        }
    }
}
