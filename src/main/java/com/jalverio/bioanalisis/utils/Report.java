/*
 * Holds the reports in memory as static state shared by every screen. ITEMS gives each report its
 * list and pager position, and ITEM_MAP finds the same object by reportId. addItem and
 * removeAllItems change both together. DBTools.updateReport swaps an entry in place by finding its
 * position through ITEM_MAP.
 */
package com.jalverio.bioanalisis.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reports shown by the list and the pager, in the order of DBTools.getAllReports.
 */
public class Report {

    public static List<ReportItem> ITEMS = new ArrayList<ReportItem>();

    /**
     * The same items, keyed by reportId.
     */
    public static Map<String, ReportItem> ITEM_MAP = new HashMap<String, ReportItem>();

    /**
     * A reportId that is already present adds a second entry to ITEMS, while ITEM_MAP keeps only
     * the newer item.
     */
    public static void addItem(ReportItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.reportId, item);
    }

    public static void removeAllItems() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * One row of the reports table.
     */
    public static class ReportItem {
        /**
         * These are strings as the cursor returns them; reportId is also the ITEM_MAP key.
         */
        public String reportId, nombre, no_lab_prescription, fecha, labo, usuario, pin, exams, htmlReport, lastUpdate;
        public long noAdjuntos, userId;

        public ReportItem() {
        }

        public ReportItem(String reportId, String nombre, String no_lab_prescription, String fecha, String labo,
                          String usuario, String pin, String exams, String htmlReport, String lastUpdate,
                          long noAdjuntos, long userId) {
            this.reportId = reportId;
            this.nombre = nombre;
            this.no_lab_prescription = no_lab_prescription;
            this.fecha = fecha;
            this.labo = labo;
            this.usuario = usuario;
            this.pin = pin;
            this.exams = exams;
            this.htmlReport = htmlReport;
            this.lastUpdate = lastUpdate;
            this.noAdjuntos = noAdjuntos;
            this.userId = userId;
        }
    }
}
