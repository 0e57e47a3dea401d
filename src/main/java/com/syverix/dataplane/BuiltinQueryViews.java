/*
 * Defines the shared QueryView constants. Hidden required base views for current, historical and
 * worklog data join issue and project tables onto a row set aliased PT or onto a date subquery.
 * Four report views each expose an issue id plus one numeric StatSum value. Every view is built
 * once when the class loads, and all of them pass their SQL fragments as raw text.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

public class BuiltinQueryViews
{
   /**
    * Left joins keep every PT row even when no issue or project row matches; the issue's project
    * column links the project.
    */
   private static final String FIXED_ISSUE_JOIN = "LEFT JOIN [jiraissue] JI ON JI.id=PT.id LEFT JOIN [project] P on P.id=JI.project ";


   /**
    * Has no columns of its own, so it only contributes the issue and project join to current-state
    * queries.
    */
   public static final QueryView nonhistoricalBaseView = new QueryView(
      "nonhistoricalBaseView",
      new I18nKey("com.syverix.dataplane.builtin.views.nonhistoricalBaseView"),
      new QueryColumn[] { },
      new FixedJoinClause(FIXED_ISSUE_JOIN),
      ViewType.CURRENT, QueryView.Flag.REQUIRED_HIDDEN
   );


   public static final QueryView historicalBaseView = new QueryView(
      "historicalBaseView",
      new I18nKey("com.syverix.dataplane.builtin.views.historicalBaseView"),
      new QueryColumn[] { },
      new FixedJoinClause(FIXED_ISSUE_JOIN),
      ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN
   );


   /**
    * Same empty column set, join and HISTORICAL type as historicalBaseView; only its name and i18n
    * key differ.
    */
   public static final QueryView inverseHistoricalBaseView = new QueryView(
      "inverseHistoricalBaseView",
      new I18nKey("com.syverix.dataplane.builtin.views.inverseHistoricalBaseView"),
      new QueryColumn[] { },
      new FixedJoinClause(FIXED_ISSUE_JOIN),
      ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN
   );


   /**
    * All four views share the aliases id and StatSum and differ only in the source expression and
    * type. The time fields are divided by 3600.0, so 7200 yields 2.0, and the .0 keeps the SQL
    * division fractional, so 1800 gives 0.5 rather than 0.
    */
   public static final QueryView[] reportViews = new QueryView[] {
      new QueryView(
         "queryView.votes",
         new I18nKey("com.syverix.dataplane.builtin.reports.column.Votes"),
         new QueryColumn[] {
            new QueryColumn(
               "JI.id",
               "id",
               CommonI18nKeys.issueIdKey,
               DataColumnType.LONG
            ),
            new QueryColumn(
               "JI.votes",
               "StatSum",
               new I18nKey("com.syverix.dataplane.builtin.reports.column.Votes"),
               DataColumnType.INTEGER
            )
         },
         new FixedJoinClause("FROM [jiraissue] JI"),
         ViewType.CURRENT
      ),
      new QueryView(
         "queryView.timeSpent",
         new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpent"),
         new QueryColumn[] {
            new QueryColumn(
               "JI.id",
               "id",
               CommonI18nKeys.issueIdKey,
               DataColumnType.LONG
            ),
            new QueryColumn(
               "JI.timespent / 3600.0",
               "StatSum",
               new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpent"),
               DataColumnType.HOURS
            )
         },
         new FixedJoinClause("FROM [jiraissue] JI"),
         ViewType.CURRENT
      ),
      new QueryView(
         "queryView.timeOriginalEstimate",
         new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeOriginalEstimate"),
         new QueryColumn[] {
            new QueryColumn(
               "JI.id",
               "id",
               CommonI18nKeys.issueIdKey,
               DataColumnType.LONG
            ),
            new QueryColumn(
               "JI.timeoriginalestimate / 3600.0",
               "StatSum",
               new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeOriginalEstimate"),
               DataColumnType.HOURS
            )
         },
         new FixedJoinClause("FROM [jiraissue] JI"),
         ViewType.CURRENT
      ),
      new QueryView(
         "queryView.timeEstimate",
         new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemaining"),
         new QueryColumn[] {
            new QueryColumn(
               "JI.id",
               "id",
               CommonI18nKeys.issueIdKey,
               DataColumnType.LONG
            ),
            new QueryColumn(
               "JI.timeestimate / 3600.0",
               "StatSum",
               new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemaining"),
               DataColumnType.HOURS
            )
         },
         new FixedJoinClause("FROM [jiraissue] JI"),
         ViewType.CURRENT
      )
   };


   /**
    * Chains three left joins: a date row by [SUBHIST].date_id, then the issue's state-map row for
    * that year, month and joinday, then the state itself. It references JI, so it only works where
    * JI is already joined.
    */
   public static QueryView commonHistoricalStateView = new QueryView(
      "commonHistoricalStateView",
      new I18nKey("com.syverix.dataplane.builtin.views.commonHistoricalStateView"),
      new QueryColumn[] {

      },
      new FixedJoinClause(
         "LEFT JOIN [artdate] AD2 ON AD2.id=[SUBHIST].date_id " +
         "LEFT JOIN [artstatemap] ASM ON ASM.issueid=JI.id AND ASM.year=AD2.year AND ASM.month=AD2.month " +
         "AND ASM.day=AD2.joinday " +
         "LEFT JOIN [artstate] AST ON AST.id=ASM.stateid "
      ),
      ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN
   );


   /**
    * The inner coalesce counts a null timeworked as 0 and the outer one returns 0.0 when the sum
    * is null because no rows matched. For example, 3600 and null sum to 1.0 hour. In the subquery
    * the always-true 1=1 predicate adds no restriction.
    */
   public static final QueryView historicalWorklogBaseView = new QueryView(
      "historicalWorklogBaseView",
      new I18nKey("com.syverix.dataplane.builtin.views.worklogBaseView"),
      new QueryColumn[] {
         new QueryColumn(
            "coalesce(sum(coalesce(WL.timeworked,0.0)) / 3600.0,0.0)",
            "timeworkedhours",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.hoursLogged"),
            DataColumnType.HOURS,
            null,
            null,
            DataColumnSortOrder.ASCENDING
         )
      },
      new HistoricalSubqueryJoin(
         "WL.startdate",
         new QueryColumn[] {
            new QueryColumn(
               "WL.id",
               "wlid",
               new I18nKey("com.syverix.dataplane.builtin.reports.column.worklogId"),
               DataColumnType.LONG
            )
         },
         "FROM [worklog] WL LEFT JOIN [jiraissue] JI ON JI.id=WL.issueid ",
         "1=1",
         new String[0]
      ),
      ViewType.WORKLOG,
      QueryView.Flag.REQUIRED_HIDDEN
   );


   /**
    * The inner join drops PT rows that have no worklog with that id; the issue and project left
    * joins keep a worklog even when those lookups fail.
    */
   public static final QueryView worklogBaseIssueView = new QueryView(
      "worklogBaseIssueView",
      new I18nKey("com.syverix.dataplane.builtin.views.worklogIssueBaseView"),
      new QueryColumn[] { },
      new FixedJoinClause("INNER JOIN [worklog] WL ON WL.id=PT.id " +
                          "LEFT JOIN [jiraissue] JI ON JI.id=WL.issueid " +
                          "LEFT JOIN [project] P on P.id=JI.project "),
      ViewType.WORKLOG, QueryView.Flag.REQUIRED_HIDDEN
   );
}
