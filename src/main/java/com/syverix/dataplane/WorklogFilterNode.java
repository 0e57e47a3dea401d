/*
 * Narrows the art hash filter to worklog rows: its subquery returns worklog ids whose issue is in
 * arthash for the context's rid. The tableName text goes in verbatim right after SELECT, and no
 * separate rid condition is returned.
 */
package com.syverix.dataplane;

//------------------------------------------------------------------------------------------------------------------------
public class WorklogFilterNode extends ArtHashFilterNode {

   @Override
   public String selectHashIds(QueryBuildContext context, String tableName) {
      return "SELECT " + tableName + " WL.id AS id FROM [worklog] WL INNER JOIN [arthash] AHIN ON AHIN.rid=" + context.getRid() + " AND AHIN.id=WL.issueid";
   }

   @Override
   public String getRightValue(QueryBuildContext context, String tableName) {
      // The join in selectHashIds already restricts the rows by rid
      return null;
   }
}
//------------------------------------------------------------------------------------------------------------------------
