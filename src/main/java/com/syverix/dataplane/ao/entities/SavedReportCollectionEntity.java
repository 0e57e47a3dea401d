/*
 * Names a user's report collection. Its reports are reached through
 * SavedReportCollectionLinkEntity rows, one row per report in the collection.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("REPORTCOLLECTION")
@Preload({"OWNER", "NAME"})
public interface SavedReportCollectionEntity extends Entity {

    @NotNull
    String getOwner();

    @NotNull
    void setOwner(String owner);

    @NotNull
    String getName();

    @NotNull
    void setName(String name);

    // Reads the link rows whose getReportCollection matches this collection and returns each one's
    // getReport. This mirrors SavedReportEntity.getReportCollections.
    @ManyToMany(
            reverse = "getReportCollection",
            through = "getReport",
            value = SavedReportCollectionLinkEntity.class
    )
    SavedReportEntity[] getReports();

}
