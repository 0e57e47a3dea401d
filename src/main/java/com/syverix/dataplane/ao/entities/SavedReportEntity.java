/*
 * Maps one saved report to table SAVED_REPORT_RECORD, with its permissions in a child table and
 * its collections reached through a link table. The GUID is the unique external identifier that
 * the export uses as its id, while the entity ID is the database key. Options is not in the
 * preload list, so it is fetched only when read.
 */
package com.syverix.dataplane.ao.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("SAVED_REPORT_RECORD")
@Preload({"GUID", "REPORT_KEY", "NAME", "DESCRIPTION", "OWNER", "CREATED_DATE", "MODIFIED_DATE"})
public interface SavedReportEntity extends Entity {
    // Unique and non-null, so no two rows can share a GUID.
    @NotNull
    @Unique
    String getGuid();
    @NotNull
    @Unique
    void setGuid(String guid);

    @NotNull
    String getReportKey();

    @NotNull
    void setReportKey(String reportKey);

    @NotNull
    String getName();

    @NotNull
    void setName(String name);

    // Description and options use unlimited-length text columns and may be null.
    @StringLength(value = StringLength.UNLIMITED)
    String getDescription();

    @StringLength(value = StringLength.UNLIMITED)
    void setDescription(String description);

    @NotNull
    String getOwner();

    @NotNull
    void setOwner(String owner);

    @NotNull
    Date getCreatedDate();

    @NotNull
    void setCreatedDate(Date date);

    @NotNull
    Date getModifiedDate();

    @NotNull
    void setModifiedDate(Date date);

    @StringLength(value = StringLength.UNLIMITED)
    String getOptions();

    @StringLength(value = StringLength.UNLIMITED)
    void setOptions(String options);

    // Returns the permission rows whose getSavedReportRecord reference points at this report.
    @OneToMany(reverse = "getSavedReportRecord")
    SavedReportPermissionEntity[] getPermissions();

    // Reads the link rows whose getReport is this report and returns each one's
    // getReportCollection.
    @ManyToMany(
            reverse = "getReport",
            through = "getReportCollection",
            value = SavedReportCollectionLinkEntity.class
    )
    SavedReportCollectionEntity[] getReportCollections();

}
