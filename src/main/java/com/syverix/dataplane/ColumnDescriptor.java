/*
 * Describes one report column: its names, label, numeric id, backing custom field, flags and data
 * type, plus a rid cached after construction. Equality and hashing use only the id, so two
 * descriptors with the same id match in maps and sets even when their other fields differ.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.jira.issue.fields.CustomField;

//----------------------------------------------------------------------------------------------------------------------
public class ColumnDescriptor {
   // Private Instance Variables ---------------------------------------------------------------------------------------
   private String name;
   private String displayName;
   /**
    * Boxed from the constructor's primitive long and never reassigned, so it is never null and
    * hashCode can call it directly.
    */
   private Long id;
   private String label;
   private CustomField customField;
   private boolean enabled;
   private boolean multiValued;
   private DataColumnType type;
   /**
    * Not set by the constructor, so getCachedRid returns null until setCachedRid is called.
    */
   private Long cachedRid;

   // Constructors -----------------------------------------------------------------------------------------------------

   public ColumnDescriptor(String name, String displayName, String label, long id, CustomField customField, boolean enabled,
         boolean multiValued, DataColumnType type) {
      this.name = name;
      this.displayName = displayName;
      this.label = label;
      this.id = id;
      this.customField = customField;
      this.enabled = enabled;
      this.multiValued = multiValued;
      this.type = type;
   }

   public void setCachedRid(Long cachedRid) {
      this.cachedRid = cachedRid;
   }

   // Getters/Setters --------------------------------------------------------------------------------------------------
   public Long getCachedRid() {
      return cachedRid;
   }

   public String getName() {
      return name;
   }

   public String getDisplayName() {
      return displayName;
   }

   public long getId() {
      return id;
   }

   public String getLabel() {
      return label;
   }

   public CustomField getCustomField() {
      return customField;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isMultiValued() {
      return multiValued;
   }

   public DataColumnType getType() {
      return type;
   }

   /**
    * @return the key of the custom field's type, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:float".
    */
   public String getTypeKey() {
      // Needs a non-null custom field; for a descriptor built with a null field, this call throws
      // NullPointerException.
      return customField.getCustomFieldType().getKey();
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ColumnDescriptor)) return false;
      // Compares the unboxed long ids, so equal ids match whatever the name, label or type.
      return ((ColumnDescriptor) obj).getId() == this.getId();
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

}
//----------------------------------------------------------------------------------------------------------------------
