/*
 * Root object of a data export, serialized by XStream under the element name data. It holds the
 * reports, collections, schedules and referenced entities, plus an InfoExport summary of their
 * counts. The full constructor stamps the current export format version and builds that summary.
 * validate rebuilds the summary from the current lists, so the counts can be brought back in line
 * after the lists are filled or changed.
 */
package com.syverix.dataplane.admin.export.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("data")
public class DataExport {
    private static final int DATA_EXPORT_VERSION_1 = 1;
    private static final int DATA_EXPORT_VERSION_2 = 2;
    /**
     * Exports built by the full constructor always carry version 2; version 1 is present here only
     * as a named constant.
     */
    private static final int CURRENT_DATA_EXPORT_VERSION = DATA_EXPORT_VERSION_2;

    private int exportVersion;
    private int reportVersion;
    private String appVersion;

    private InfoExport info;
    private List<SavedReportExport> reports;
    private List<SavedReportCollectionExport> collections;
    private List<ReportScheduleExport> schedules;
    private ReferencesExport references;

    public DataExport() {
    }

    /**
     * reportVersion comes from the caller and is separate from exportVersion, which is always set
     * to the current format.
     */
    public DataExport(int savedReportVersion, String appVersion, List<SavedReportExport> reports,
                      List<SavedReportCollectionExport> collections,
                      List<ReportScheduleExport> schedules, ReferencesExport references) {
        this.exportVersion = CURRENT_DATA_EXPORT_VERSION;
        this.reportVersion = savedReportVersion;
        this.appVersion = appVersion;
        this.info = new InfoExport(reports, collections, schedules, references);

        this.reports = reports;
        this.collections = collections;
        this.schedules = schedules;
        this.references = references;
    }

    public static int getCurrentDataExportVersion() {
        return CURRENT_DATA_EXPORT_VERSION;
    }

    private void updateCounts() {
        // Throws NullPointerException if any of the three lists or references is null, because
        // InfoExport reads their sizes.
        info = new InfoExport(reports, collections, schedules, references);
    }

    public void validate() {
        updateCounts();
    }

    public int getExportVersion() {
        return exportVersion;
    }

    public int getReportVersion() {
        return reportVersion;
    }

    public InfoExport getInfo() {
        return info;
    }

    public List<SavedReportExport> getReports() {
        return reports;
    }

    public List<SavedReportCollectionExport> getCollections() {
        return collections;
    }

    public List<ReportScheduleExport> getSchedules() {
        return schedules;
    }

    public ReferencesExport getReferences() {
        return references;
    }
}
