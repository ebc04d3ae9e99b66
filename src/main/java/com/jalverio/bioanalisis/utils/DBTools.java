package com.jalverio.bioanalisis.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalverio.bioanalisis.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's SQLite database: the users who log in, their reports and the reports' attachments.
 */
public class DBTools extends SQLiteOpenHelper {

    private static final String REPORT_COLUMNS = "reportId, nombre, no_lab_prescription, fecha, labo, usuario, pin, exams, lastUpdate, noAdjuntos";

    private final Context context;

    public DBTools(Context applicationContext) {
        super(applicationContext, "bioanalisis.db", null, 1);
        context = applicationContext;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE reports (reportId INTEGER PRIMARY KEY, nombre TEXT, no_lab_prescription TEXT, fecha TEXT, labo TEXT, usuario TEXT, pin TEXT, exams TEXT, htmlReport TEXT, lastUpdate TEXT, noAdjuntos INTEGER, userId INTEGER)");
        database.execSQL("CREATE TABLE adjuntos (id INTEGER PRIMARY KEY, reportId INTEGER, userId INTEGER, orden INTEGER, adjUrl TEXT, tipo TEXT, comment TEXT, nombre TEXT, size TEXT)");
        database.execSQL("CREATE TABLE users (userId INTEGER PRIMARY KEY, usuario TEXT UNIQUE, password TEXT, entered INTEGER)");
        // The start page row comes first in the list, the add-a-report row second.
        insertFixedRow(database, 9999, R.string.inicio, R.string.inicioDesc);
        insertFixedRow(database, 0, R.string.nuevo, R.string.nuevoDesc);
    }

    private void insertFixedRow(SQLiteDatabase database, long reportId, int fecha, int nombre) {
        ContentValues values = new ContentValues();
        values.put("reportId", reportId);
        values.put("fecha", context.getString(fecha));
        values.put("nombre", context.getString(nombre));
        values.put("htmlReport", "");
        values.put("lastUpdate", getNow());
        values.put("noAdjuntos", 0);
        values.put("userId", 0);
        database.insert("reports", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    private ArrayList<HashMap<String, String>> query(String sql, String... args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private String queryFirst(String sql, String whenNone, String... args) {
        ArrayList<HashMap<String, String>> rows = query(sql, args);
        return rows.isEmpty() ? whenNone : rows.get(0).values().iterator().next();
    }

    /**
     * Row 9999 (start page), row 0 (add a report), then the user's reports in the order they were added.
     */
    public ArrayList<HashMap<String, String>> getAllReports(long userId) {
        return query("SELECT " + REPORT_COLUMNS + " FROM reports WHERE reportId IN (9999, 0) OR userId = ?"
                + " ORDER BY reportId = 9999 DESC, reportId = 0 DESC, reportId", String.valueOf(userId));
    }

    public HashMap<String, String> getReportInfo(int reportId) {
        ArrayList<HashMap<String, String>> rows = query("SELECT htmlReport, usuario, pin, labo, reportId, lastUpdate FROM reports WHERE reportId = ?", String.valueOf(reportId));
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    public long getNoOfAdjuntos(String reportId) {
        return Long.parseLong(queryFirst("SELECT noAdjuntos FROM reports WHERE reportId = ?", "0", reportId));
    }

    /**
     * The user's report for that laboratory, usuario and pin, or "0" when there is none.
     */
    public String getReportId(String labo, String usuario, String pin, long userId) {
        return queryFirst("SELECT reportId FROM reports WHERE labo = ? AND usuario = ? AND pin = ? AND userId = ?", "0",
                labo, usuario, pin, String.valueOf(userId));
    }

    private ContentValues reportValues(Report.ReportItem item) {
        ContentValues values = new ContentValues();
        values.put("nombre", item.nombre);
        values.put("exams", item.exams);
        values.put("no_lab_prescription", item.no_lab_prescription);
        values.put("fecha", item.fecha);
        values.put("htmlReport", item.htmlReport);
        values.put("lastUpdate", item.lastUpdate);
        values.put("noAdjuntos", item.noAdjuntos);
        return values;
    }

    /**
     * Stores a new report and adds it to Report, so the pager finds it at its position. Returns the new id.
     */
    public String insertReport(Report.ReportItem item) {
        ContentValues values = reportValues(item);
        values.put("labo", item.labo);
        values.put("usuario", item.usuario);
        values.put("pin", item.pin);
        values.put("userId", item.userId);
        item.reportId = String.valueOf(getWritableDatabase().insert("reports", null, values));
        Log.d("CSDebug", "inserted report " + item.reportId);
        Report.addItem(item);
        return item.reportId;
    }

    /**
     * Rewrites the report's row from the item, and puts the item in Report in place of the one shown, so a
     * pager opened after the update shows the new data.
     */
    public void updateReport(Report.ReportItem item) {
        getWritableDatabase().update("reports", reportValues(item), "reportId = ?", new String[]{item.reportId});
        int position = Report.ITEMS.indexOf(Report.ITEM_MAP.get(item.reportId));
        if (position >= 0) {
            Report.ITEMS.set(position, item);
            Report.ITEM_MAP.put(item.reportId, item);
        }
    }

    public void deleteReport(String labo, String usuario, String pin, long userId) {
        String reportId = getReportId(labo, usuario, pin, userId);
        deleteAdjuntos(reportId, userId);
        getWritableDatabase().delete("reports", "reportId = ?", new String[]{reportId});
    }

    /**
     * Removes the report's attachment rows and their downloaded files.
     */
    public void deleteAdjuntos(String reportId, long userId) {
        String[] args = {reportId, String.valueOf(userId)};
        for (HashMap<String, String> adjunto : query("SELECT id FROM adjuntos WHERE reportId = ? AND userId = ?", args)) {
            context.deleteFile(adjunto.get("id"));
        }
        getWritableDatabase().delete("adjuntos", "reportId = ? AND userId = ?", args);
    }

    public long insertAdjunto(HashMap<String, String> values) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
        return getWritableDatabase().insert("adjuntos", null, contentValues);
    }

    /**
     * The report's attachments: id (the downloaded file's name), nombre and comment.
     */
    public ArrayList<HashMap<String, String>> getAdjuntos(String reportId) {
        return query("SELECT id, nombre, comment FROM adjuntos WHERE reportId = ? ORDER BY orden", reportId);
    }

    public String getNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * How many times the user has logged in; 0 when unknown.
     */
    public Integer entered(long userId) {
        return Integer.valueOf(queryFirst("SELECT entered FROM users WHERE userId = ?", "0", String.valueOf(userId)));
    }

    /**
     * Logs the user in and counts the entry: a new usuario is created with that password, a known one
     * must match it. Returns the userId, or -1 when the password is wrong.
     */
    public long login(String usuario, String password) {
        ArrayList<HashMap<String, String>> rows = query("SELECT userId, password FROM users WHERE usuario = ?", usuario);
        SQLiteDatabase database = getWritableDatabase();
        if (rows.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("usuario", usuario);
            values.put("password", password);
            values.put("entered", 1);
            return database.insert("users", null, values);
        }
        if (!rows.get(0).get("password").equals(password)) {
            return -1;
        }
        database.execSQL("UPDATE users SET entered = entered + 1 WHERE userId = ?", new Object[]{rows.get(0).get("userId")});
        return Long.parseLong(rows.get(0).get("userId"));
    }
}
