/*
 * Declares shared historical query views over the AST source. Each pairs a display column with a
 * LONG delta column read from an AST.id_delta_* field, plus a join clause or CountGrouping and
 * ViewType.HISTORICAL. For each such view, toFlatHistorical derives a flat counterpart that keeps
 * only the display column and renames the key. All are static finals built during class
 * initialisation in textual order, so each flat view must stay declared below its source view;
 * moved above it, toFlatHistorical would receive null and throw a NullPointerException when the
 * class loads.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

public class TransitionQueryViews
{
    /**
     * Derives a flat variant from an already built view. The display name key, join and flags
     * carry over, the column list shrinks to the first column only, and the view type is forced to
     * HISTORICAL. The source must have at least one column, or indexing element 0 throws
     * ArrayIndexOutOfBoundsException; the delta column at index 1 is not carried over.
     */
    private static QueryView toFlatHistorical(QueryView queryView)
    {
        // String.replace swaps every occurrence of the prefix, so viewKey.transitionPriority
        // becomes viewKey.flatHistoricalPriority; a key without that substring comes back
        // unchanged, and the flat view would then share its source's key.
        return new QueryView(queryView.getKey().replace("viewKey.transition", "viewKey.flatHistorical"),
                queryView.getDisplayNameKey(),
                new QueryColumn[]{queryView.getColumns()[0]},
                queryView.getJoin(),
                ViewType.HISTORICAL,
                queryView.getFlags()
        );
    }

    /**
     * Assignee history exposes AST.assignee as hassignee, typed USERNAME, and
     * AST.id_delta_assignee as delta_assignee. That delta alias contains an underscore, unlike
     * deltapriority and the other delta aliases. Both columns read only AST, and a CountGrouping
     * takes the slot that other views fill with a FixedJoinClause.
     */
    public static final QueryView transitionAssigneeView = new QueryView("viewKey.transitionAssignee", new I18nKey("com.syverix.dataplane.common.assigneehistorical"),
                                                                         new QueryColumn[]{
                                                                                 new QueryColumn("AST.assignee", "hassignee",
                                                                                         new I18nKey("com.syverix.dataplane.common.assigneehistorical"),
                                                                                         DataColumnType.USERNAME),
                                                                                 new QueryColumn("AST.id_delta_assignee", "delta_assignee",
                                                                                         new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaAssignee"), DataColumnType.LONG),
                                                                         },
                                                                         new CountGrouping(),
                                                                         ViewType.HISTORICAL
    );
    
    /**
     * Flat assignee view keyed viewKey.flatHistoricalAssignee, holding only the hassignee column.
     */
    public static final QueryView flatTransitionAssigneeView = toFlatHistorical(transitionAssigneeView);
    
    /**
     * Priority history resolves the stored AST.priority id to a name through a LEFT JOIN on the
     * priority table aliased PR. A transition row whose priority matches no PR row therefore still
     * appears, with a null hpriority, instead of being dropped.
     */
    public static final QueryView transitionPriorityView = new QueryView("viewKey.transitionPriority", new I18nKey("com.syverix.dataplane.common.priorityhistorical"),
                                                                         new QueryColumn[]{
                                                                                 new QueryColumn("PR.pname", "hpriority",
                                                                                         new I18nKey("com.syverix.dataplane.common.priorityhistorical"),
                                                                                         DataColumnType.PRIORITY),
                                                                                 new QueryColumn("AST.id_delta_priority", "deltapriority",
                                                                                         new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaPriority"), DataColumnType.LONG)
                                                                         },
                                                                         new FixedJoinClause("LEFT JOIN [priority] PR ON [LONG:PR.id]=AST.priority"),
                                                                         ViewType.HISTORICAL
    );
    
    /**
     * Flat priority view keyed viewKey.flatHistoricalPriority; it keeps the PR join, which its
     * remaining PR.pname column needs.
     */
    public static final QueryView flatTransitionPriorityView = toFlatHistorical(transitionPriorityView);
    
    /**
     * Resolution history joins the resolution table as RR on AST.resolution. The LEFT JOIN keeps
     * rows with no matching resolution, including a null AST.resolution, and gives them a null
     * hresolution.
     */
    public static final QueryView transitionResolutionView = new QueryView("viewKey.transitionResolution",
                                                                           new I18nKey("com.syverix.dataplane.common.resolutionhistorical"),
                                                                           new QueryColumn[]{
                                                                                   new QueryColumn("RR.pname", "hresolution",
                                                                                           new I18nKey("com.syverix.dataplane.common.resolutionhistorical"),
                                                                                           DataColumnType.RESOLUTION),
                                                                                   new QueryColumn("AST.id_delta_resolution", "deltaresolution",
                                                                                           new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaResolution"), DataColumnType.LONG)
                                                                           },
                                                                           new FixedJoinClause("LEFT JOIN [resolution] RR ON [LONG:RR.id]=AST.resolution"),
                                                                           ViewType.HISTORICAL
    );
    
    /**
     * Flat resolution view keyed viewKey.flatHistoricalResolution; it keeps the RR join because
     * hresolution reads RR.pname.
     */
    public static final QueryView flatTransitionResolutionView = toFlatHistorical(transitionResolutionView);
    
    /**
     * Status history resolves AST.status to IST.pname through a LEFT JOIN on issuestatus, typed
     * STATUS, with AST.id_delta_status exposed as deltastatus.
     */
    public static final QueryView transitionStatusView = new QueryView("viewKey.transitionStatus",
                                                                       new I18nKey("com.syverix.dataplane.common.statushistorical"),
                                                                       new QueryColumn[]{
                                                                               new QueryColumn("IST.pname", "hstatus",
                                                                                       new I18nKey("com.syverix.dataplane.common.statushistorical"),
                                                                                       DataColumnType.STATUS),
                                                                               new QueryColumn("AST.id_delta_status", "deltastatus",
                                                                                       new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaStatus"), DataColumnType.LONG)
                                                                       },
                                                                       new FixedJoinClause("LEFT JOIN [issuestatus] IST ON [LONG:IST.id]=AST.status"),
                                                                       ViewType.HISTORICAL
    );
    
    /**
     * Flat status view keyed viewKey.flatHistoricalStatus, with hstatus alone.
     */
    public static final QueryView flatTransitionStatusView = toFlatHistorical(transitionStatusView);
  
    /**
     * Status category history reuses the issuestatus join and IST alias of the status view but
     * reads IST.statuscategory instead of the name. Its delta column is the same
     * AST.id_delta_status under the same alias deltastatus, so both views report the same delta
     * value.
     */
    public static final QueryView transitionStatusCategoryView = new QueryView("viewKey.transitionStatusCategory",
                                                                       new I18nKey("com.syverix.dataplane.common.statuscategoryhistorical"),
                                                                       new QueryColumn[]{
                                                                               new QueryColumn("IST.statuscategory", "StatusCategory",
                                                                                       new I18nKey("com.syverix.dataplane.common.statuscategoryhistorical"),
                                                                                       DataColumnType.STATUS_CATEGORY),
                                                                               new QueryColumn("AST.id_delta_status", "deltastatus",
                                                                                       new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaStatus"), DataColumnType.LONG)
                                                                       },
                                                                       new FixedJoinClause("LEFT JOIN [issuestatus] IST ON [LONG:IST.id]=AST.status"),
                                                                       ViewType.HISTORICAL
    );
  
    /**
     * Flat category view keyed viewKey.flatHistoricalStatusCategory, keeping only the
     * StatusCategory column and the IST join it reads from.
     */
    public static final QueryView flatTransitionStatusCategoryView = toFlatHistorical(transitionStatusCategoryView);

    /**
     * Issue type history joins issuetype as JIT on AST.issuetype; its display alias hIssueType is
     * mixed case, unlike the other h-prefixed aliases, which are all lowercase.
     */
    public static final QueryView transitionIssueTypeView = new QueryView("viewKey.transitionIssueType",
            new I18nKey("com.syverix.dataplane.common.issuetypehistorical"),
            new QueryColumn[]{
                    new QueryColumn("JIT.pname", "hIssueType",
                            new I18nKey("com.syverix.dataplane.common.issuetypehistorical"),
                            DataColumnType.ISSUE_TYPE),
                    new QueryColumn("AST.id_delta_issuetype", "deltaissuetype",
                            new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaIssueType"), DataColumnType.LONG)
            },
            new FixedJoinClause("LEFT JOIN [issuetype] JIT on [LONG:JIT.id]=AST.issuetype"),
            ViewType.HISTORICAL
    );

    /**
     * Flat issue type view keyed viewKey.flatHistoricalIssueType.
     */
    public static final QueryView flatTransitionIssueTypeView = toFlatHistorical(transitionIssueTypeView);

    /**
     * Remaining estimate history treats AST.timeestimate as seconds and divides by 3600.0 to give
     * HOURS, so a stored 5400 yields 1.5. The .0 literal keeps the division fractional in SQL;
     * dividing by the integer 3600 would truncate 5400 to 1 on databases that use integer
     * division. The columns read only AST, and a CountGrouping takes the join slot.
     */
    public static final QueryView transitionTimeEstimateView = new QueryView("viewKey.transitionTimeEstimate",
                                                                              new I18nKey("com.syverix.dataplane.common.timeremaininghistorical"),
                                                                              new QueryColumn[]{
                                                                                      new QueryColumn("AST.timeestimate / 3600.0", "htimeestimate",
                                                                                              new I18nKey("com.syverix.dataplane.common.timeremaininghistorical"), DataColumnType.HOURS),
                                                                                              new QueryColumn("AST.id_delta_timeestimate", "deltatimeestimate",
                                                                                              new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaTimeRemaining"), DataColumnType.LONG)
                                                                              },
                                                                              new CountGrouping(),
                                                                              ViewType.HISTORICAL
    );
    
    /**
     * Flat remaining estimate view keyed viewKey.flatHistoricalTimeEstimate, keeping the
     * hour-converted htimeestimate.
     */
    public static final QueryView flatTransitionTimeEstimateView = toFlatHistorical(transitionTimeEstimateView);

  /**
   * Time spent history uses the same seconds-to-hours conversion, so an AST.timespent of 7200
   * becomes 2.0 in htimespent.
   */
  public static final QueryView transitionTimeSpentView = new QueryView("viewKey.transitionTimeSpent",
                                                                   new I18nKey("com.syverix.dataplane.common.timespenthistorical"),
                                                                   new QueryColumn[]{
                                                                           new QueryColumn("AST.timespent / 3600.0", "htimespent",
                                                                                   new I18nKey("com.syverix.dataplane.common.timespenthistorical"), DataColumnType.HOURS),
                                                                                   new QueryColumn("AST.id_delta_timespent", "deltatimespent",
                                                                                   new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaTimeSpent"), DataColumnType.LONG)
                                                                   },
                                                                   new CountGrouping(),
                                                                   ViewType.HISTORICAL
    );

    /**
     * Flat time spent view keyed viewKey.flatHistoricalTimeSpent.
     */
    public static final QueryView flatTransitionTimeSpentView = toFlatHistorical(transitionTimeSpentView);

    /**
     * Original estimate history follows the same pattern, converting AST.timeoriginalestimate to
     * hours and pairing it with AST.id_delta_timeoriginalestimate.
     */
    public static final QueryView transitionTimeOriginalEstimateView = new QueryView("viewKey.transitionTimeOriginalEstimate",
                                                                                     new I18nKey("com.syverix.dataplane.common.timeoriginalestimatehistorical"),
                                                                                     new QueryColumn[]{
                                                                                             new QueryColumn("AST.timeoriginalestimate / 3600.0", "htimeoriginalestimate",
                                                                                                     new I18nKey("com.syverix.dataplane.common.timeoriginalestimatehistorical"), DataColumnType.HOURS),
                                                                                             new QueryColumn("AST.id_delta_timeoriginalestimate", "deltatimeoriginalestimate",
                                                                                                     new I18nKey("com.syverix.dataplane.builtin.reports.column.DeltaTimeOriginalEstimate"), DataColumnType.LONG)
                                                                                     },
                                                                                     new CountGrouping(),
                                                                                     ViewType.HISTORICAL
    );

    /**
     * Flat original estimate view keyed viewKey.flatHistoricalTimeOriginalEstimate.
     */
    public static final QueryView flatTransitionTimeOriginalEstimateView = toFlatHistorical(transitionTimeOriginalEstimateView);
}
