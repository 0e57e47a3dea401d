/*
 * An immutable bundle that describes one column: a key column, a label, a value column, and
 * optionally a sort binding, a view format, a column type and a secondary column. Each shorter
 * constructor forwards to the seven-argument one and fills the parts it omits with null. The one
 * exception is the three-argument form, which supplies ColumnBinding.EMPTY as the sort order
 * instead of null.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * A class for passing around complex column spec objects.
 */
public class ColumnSpec {
   private final DataColumn        keyColumn;
   private final String            label;
   private final DataColumn        valueColumn;

   /**
    * Set only through the seven-argument constructor; every shorter constructor leaves it null.
    */
   private final DataColumn        secondaryColumn;
   /**
    * Only the three-argument constructor supplies a default (ColumnBinding.EMPTY); the other
    * constructors store whatever the caller passes, null included.
    */
   private final ColumnBinding     sortOrder;
   private final DataViewFormat    format;
   private final DataColumnType    type;

   public ColumnSpec(final DataColumn keyColumn, final String label, final DataColumn valueColumn) {
      this(keyColumn, label, valueColumn, ColumnBinding.EMPTY);
   }

   public ColumnSpec(final DataColumn keyColumn, final String label, final DataColumn valueColumn,
                     final ColumnBinding sortOrder) {
      this(keyColumn, label, valueColumn, sortOrder, null, null, null);
   }

   public ColumnSpec(final DataColumn keyColumn, final String label, final DataColumn valueColumn,
                     final ColumnBinding sortOrder, final DataColumnType type) {
      this(keyColumn, label, valueColumn, sortOrder, null, type, null);
   }

   public ColumnSpec(final DataColumn keyColumn, final String label, final DataColumn valueColumn,
                     final ColumnBinding sortOrder, final DataViewFormat format, final DataColumnType type) {
      this(keyColumn, label, valueColumn, sortOrder, format, type, null);
   }

   /**
    * The only constructor that assigns fields, and it does no validation. Note that the parameter
    * order puts type before secondaryColumn, so the positional arguments differ from the field
    * declaration order.
    */
   public ColumnSpec(final DataColumn keyColumn, final String label, final DataColumn valueColumn,
                     final ColumnBinding sortOrder, final DataViewFormat format, final DataColumnType type,
                     final DataColumn secondaryColumn) {
      this.keyColumn = keyColumn;
      this.label = label;
      this.valueColumn = valueColumn;
      this.sortOrder = sortOrder;
      this.format = format;
      this.type = type;
      this.secondaryColumn = secondaryColumn;
   }

   public DataColumn getKeyColumn() {
      return keyColumn;
   }

   public String getLabel() {
      return label;
   }

   public DataColumn getValueColumn() {
      return valueColumn;
   }

   public ColumnBinding getSortOrder() {
      return sortOrder;
   }

   public DataViewFormat getFormat() {
      return format;
   }

   public DataColumnType getType() {
      return type;
   }

   public DataColumn getSecondaryColumn() {
      return secondaryColumn;
   }

}
