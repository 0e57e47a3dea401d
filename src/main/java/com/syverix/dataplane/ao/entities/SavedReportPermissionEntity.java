/*
 * Grants access to one saved report as a short type code and a name, with a back-reference column
 * to that report. Preload with no columns listed loads all of them.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SAVED_REPORT_PERM")
@Preload
public interface SavedReportPermissionEntity extends Entity {
    void setSavedReportRecord(SavedReportEntity savedReport);
    SavedReportEntity getSavedReportRecord();

    /**
     * The column width is 8 characters.
     */
    @NotNull
    @StringLength(value = 8)
    String getType();

    @NotNull
    @StringLength(value = 8)
    void setType(String type);

    @NotNull
    String getName();

    @NotNull
    void setName(String name);
}
