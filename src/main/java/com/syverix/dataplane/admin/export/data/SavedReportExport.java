/*
 * Flattens a saved report row and its permission rows into a plain object that XStream writes as a
 * report element with nested permission elements. The constructor copies each column once at build
 * time. After that, only id, name and owner can be changed through setters.
 */
package com.syverix.dataplane.admin.export.data;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.ao.entities.SavedReportPermissionEntity;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("report")
public class SavedReportExport {

    /**
     * Keeps just the type and name of one permission row. The link back to the report is dropped,
     * since each permission sits inside its report's element.
     */
    @XStreamAlias("permission")
    public static class Permission {
        private String type;
        private String name;

        public Permission(SavedReportPermissionEntity permissionEntity) {
            this.type = permissionEntity.getType();
            this.name = permissionEntity.getName();
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    private String id;
    private String key;
    private String name;
    private String description;
    private String owner;
    private Date createdDate;
    private Date modifiedDate;
    private String options;
    private List<Permission> permissions;

    /**
     * Left null by the constructor, and XStream writes no null field, so an exported report
     * carries no import attribute. It has no setter, so a value can only come from XStream filling
     * the field when it reads XML.
     */
    @XStreamAsAttribute
    @XStreamAlias("import")
    private Boolean doImport;

    public SavedReportExport(SavedReportEntity savedReportEntity, List<SavedReportPermissionEntity> permissionEntities) {
        this.id = savedReportEntity.getGuid();
        this.key = savedReportEntity.getReportKey();
        this.name = savedReportEntity.getName();
        this.description = savedReportEntity.getDescription();
        this.owner = savedReportEntity.getOwner();
        this.createdDate = savedReportEntity.getCreatedDate();
        this.modifiedDate = savedReportEntity.getModifiedDate();
        this.options = savedReportEntity.getOptions();

        // Created empty before the loop, so a report with no permission rows exports an empty
        // list. A null permissionEntities argument throws NullPointerException at the loop.
        this.permissions = new ArrayList<SavedReportExport.Permission>();
        this.doImport = null;

        for (SavedReportPermissionEntity permissionEntity : permissionEntities) {
            this.permissions.add(new Permission(permissionEntity));
        }
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getOptions() {
        return options;
    }

    /**
     * Returns the live list, so a caller that adds or removes entries changes what gets exported.
     */
    public List<Permission> getPermissions() {
        return permissions;
    }

    public Boolean getDoImport() {
        return doImport;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
