/*
 * Serializable snapshot of a saved report collection: owner, name and the GUIDs of its reports,
 * with an import flag that starts null. The report GUIDs are wrapped in ReportsList so that
 * XStream writes each one as a repeated id element. setOwner allows the owner to be replaced after
 * construction.
 */
package com.syverix.dataplane.admin.export.data;

import com.syverix.dataplane.ao.entities.SavedReportCollectionEntity;
import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("collection")
public class SavedReportCollectionExport {

    public static class ReportsList {

        /**
         * XStreamImplicit drops the wrapping list element, so each GUID appears directly as an id
         * element.
         */
        @XStreamImplicit(itemFieldName = "id")
        List<String> reportIds;

        public ReportsList(List<String> reportIds) {
            this.reportIds = reportIds;
        }

        public List<String> getReportIds() {
            return reportIds;
        }
    }

    private String owner;
    private String name;
    private ReportsList reports;
    @XStreamAsAttribute
    @XStreamAlias("import")
    private Boolean doImport;

    /**
     * Collects each report's GUID in array order; an empty array gives an empty list.
     */
    private static List<String> createReportIdsList(SavedReportEntity[] reports) {
        List<String> ret = new ArrayList<String>();
        for (SavedReportEntity report : reports) {
            ret.add(report.getGuid());
        }
        return ret;
    }

    public SavedReportCollectionExport(SavedReportCollectionEntity collection) {
        this(collection.getOwner(),
                collection.getName(),
                createReportIdsList(collection.getReports()));
    }

    public SavedReportCollectionExport(String owner, String name, List<String> reports) {
        this.owner = owner;
        this.name = name;
        this.reports = new ReportsList(reports);

        // Starts null; no method in this class sets it.
        this.doImport = null;
    }

    public String getOwner() {
        return owner;
    }
    public void setOwner(String owner) {
        this.owner = owner;
    }
    public String getName() {
        return name;
    }
    public List<String> getReportIds() {
        return reports.getReportIds();
    }
    public Boolean getDoImport() {
        return doImport;
    }
}
