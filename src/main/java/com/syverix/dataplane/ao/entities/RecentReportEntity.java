/*
 * Records when an owner last opened a report. The row is keyed by the report's GUID string, not by
 * a relation to the saved report row.
 */
package com.syverix.dataplane.ao.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("RECENT_REPORT_RECORD")
@Preload({"GUID", "OWNER", "ACCESSED_DATE"})
public interface RecentReportEntity extends Entity {
    // Not unique, so one report can have several rows, for example one per owner.
    @NotNull
    String getGuid();
    @NotNull
    void setGuid(String guid);

    @NotNull
    String getOwner();
    @NotNull
    void setOwner(String owner);

    @NotNull
    Date getAccessedDate();
    @NotNull
    void setAccessedDate(Date date);
}
