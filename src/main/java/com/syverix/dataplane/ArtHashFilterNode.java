/*
 * A leaf filter whose column is a subquery over the art hash temporary table, and whose right
 * value restricts that table by the context's rid. getColumnName is final, so subclasses change
 * the subquery text only through selectHashIds.
 */
package com.syverix.dataplane;

//------------------------------------------------------------------------------------------------------------------------
public class ArtHashFilterNode extends LeafFilterNode {

   public ArtHashFilterNode() {
      super(null, null);
   }

   @Override
   public final String getColumnName(QueryBuildContext context) {
      return selectHashIds(context, "");
   }

   public String selectHashIds(QueryBuildContext context, String tableName) {
      return "SELECT " + tableName + " id FROM [" + context.getTempTableManager().getArtHash().getTableName() + "]";
   }

   @Override
   public String getRightValue(QueryBuildContext context, String tableName) {
      return tableName + ".rid=" + context.getRid();
   }
}
//------------------------------------------------------------------------------------------------------------------------
