/*
 * Join table for the many-to-many between collections and reports. Each row pairs one collection
 * with one report.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("REPORTCOLLECTIONLINK")
public interface SavedReportCollectionLinkEntity extends Entity {
    void setReportCollection(SavedReportCollectionEntity reportCollectionEntity);
    SavedReportCollectionEntity getReportCollection();
    void setReport(SavedReportEntity reportEntity);
    SavedReportEntity getReport();
}
