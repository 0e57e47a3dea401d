/*
 * A filter tree leaf that returns a fixed column name and right value. Both accessors take the
 * query build context, and getRightValue also takes a table name, so subclasses such as
 * ArtHashFilterNode can compute their values, while this class ignores them.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.filters.QueryFilterNode;

//------------------------------------------------------------------------------------------------------------------------
public class LeafFilterNode extends QueryFilterNode {

   private String columnName;
   private String rightValue;

   public LeafFilterNode(String columnName, String rightValue) {
      super(Operator.LEAF);
      this.columnName = columnName;
      this.rightValue = rightValue;
   }

   public String getColumnName(QueryBuildContext context) {
      return columnName;
   }

   public String getRightValue(QueryBuildContext context, String tableName) {
      return rightValue;
   }

}
//------------------------------------------------------------------------------------------------------------------------
