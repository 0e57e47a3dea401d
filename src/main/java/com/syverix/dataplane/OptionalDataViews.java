/*
 * Defines the optional query views a report can add, one public constant per issue attribute. Each
 * view pairs a view key and a label key with its select columns and with a join clause that brings
 * in the table those columns read. Views whose columns come straight from JI (the issue) or P (the
 * project) use CountGrouping, which adds an empty join. All others use a FixedJoinClause holding
 * their own LEFT JOIN, so issues that lack the attribute are kept with NULL values. Every view
 * here is ViewType.CURRENT. Each one uses its own table aliases, so any mix of these views can be
 * joined into one query without alias clashes.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

/**
 * Holds only static constants. The QueryView instances are built once when the class loads and are
 * shared by every caller.
 */
public class OptionalDataViews
{
  
  /**
   * The issue key is built from two columns: the project key column and the issue number column.
   * Both come from ProjectIssueColumns under the prefix "eik" and read the aliases JI and P. Both
   * carry the same IssueKey label, and no join is added because both aliases are already expected
   * in the query.
   */
  public static final QueryView explicitIssueKeyView = new QueryView("viewKey.explicitIssueKey", new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueKey"),
                                                                     new QueryColumn[]{
                                                                             ProjectIssueColumns.createPrefixedProjectColumn("eik", "JI", "P", new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueKey"), null),
                                                                             ProjectIssueColumns.createIssueNumberColumn("eik", "JI", "P", new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueKey")),
                                                                     },
                                                                     new CountGrouping(),
                                                                     ViewType.CURRENT
  );
  
  /**
   * Reads the project name from P.pname. Since it uses CountGrouping, the query must already join
   * the project under alias P.
   */
  public static final QueryView projectView = new QueryView("viewKey.project", new I18nKey("com.syverix.dataplane.builtin.reports.column.ProjectName"),
                                                            new QueryColumn[]{
                                                                    new QueryColumn("P.pname", "ProjectName",
                                                                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.ProjectName"),
                                                                                    DataColumnType.PROJECT_NAME)
                                                            },
                                                            new CountGrouping(),
                                                            ViewType.CURRENT
  );
  
  /**
   * The reporter is read from JI.reporter and typed USERNAME. The stored value goes out as is, and
   * the column type decides how it is shown.
   */
  public static final QueryView reporterView = new QueryView("viewKey.reporter", new I18nKey("com.syverix.dataplane.builtin.reports.column.Reporter"),
                                                             new QueryColumn[]{
                                                                     new QueryColumn("JI.reporter", "Reporter",
                                                                                     new I18nKey("com.syverix.dataplane.builtin.reports.column.Reporter"),
                                                                                     DataColumnType.USERNAME)
                                                             },
                                                             new CountGrouping(),
                                                             ViewType.CURRENT
  );
  
  /**
   * Same shape as the reporter view, but it reads JI.creator. It is a separate view so that both
   * can be selected together under different column names.
   */
  public static final QueryView creatorView = new QueryView("viewKey.creator", new I18nKey("com.syverix.dataplane.builtin.reports.column.Creator"),
                                                            new QueryColumn[]{
                                                                    new QueryColumn("JI.creator", "Creator",
                                                                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.Creator"),
                                                                                    DataColumnType.USERNAME)
                                                            },
                                                            new CountGrouping(),
                                                            ViewType.CURRENT
  );
  
  /**
   * This view joins issuestatus a second time under the alias ISTC, apart from IST in the status
   * view. That way the status name and the status category can appear in the same query. An issue
   * with no matching status row gets a NULL category.
   */
  public static final QueryView statusCategoryView = new QueryView("viewKey.statusCategory", new I18nKey("com.syverix.dataplane.builtin.reports.column.StatusCategory"),
                                                                   new QueryColumn[]{
                                                                           new QueryColumn("ISTC.statuscategory", "StatusCategory",
                                                                                           new I18nKey("com.syverix.dataplane.builtin.reports.column.StatusCategory"),
                                                                                           DataColumnType.STATUS_CATEGORY),
                                                                   },
                                                                   new FixedJoinClause("LEFT JOIN [issuestatus] ISTC on ISTC.id=JI.issuestatus"),
                                                                   ViewType.CURRENT
  );
  
  /**
   * The assignee is read from JI.assignee. An unassigned issue gives a NULL value here, since
   * nothing is joined or defaulted.
   */
  public static final QueryView assigneeView = new QueryView("viewKey.assignee", new I18nKey("com.syverix.dataplane.builtin.reports.column.Assignee"),
                                                             new QueryColumn[]{
                                                                     new QueryColumn("JI.assignee", "Assignee",
                                                                                     new I18nKey("com.syverix.dataplane.builtin.reports.column.Assignee"),
                                                                                     DataColumnType.USERNAME)
                                                             },
                                                             new CountGrouping(),
                                                             ViewType.CURRENT
  );
  
  /**
   * The issue type name comes from the issuetype table through alias JIT. Because of the LEFT
   * JOIN, an issue whose type id has no match still appears, with a NULL type name.
   */
  public static final QueryView issueTypeView = new QueryView("viewKey.issuetype",
                                                              new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueType"),
                                                              new QueryColumn[]{
                                                                      new QueryColumn("JIT.pname", "IssueType", new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueType"), DataColumnType.ISSUE_TYPE)},
                                                              new FixedJoinClause("LEFT JOIN [issuetype] JIT on JIT.id=JI.issuetype"),
                                                              ViewType.CURRENT
  );
  
  /**
   * The summary is typed WIDE_TEXT rather than TEXT. It is still a single column read straight
   * from the issue row.
   */
  public static final QueryView summaryView = new QueryView("viewKey.summary",
                                                            new I18nKey("com.syverix.dataplane.builtin.reports.column.Summary"),
                                                            new QueryColumn[]{
                                                                    new QueryColumn("JI.summary", "Summary", new I18nKey("com.syverix.dataplane.builtin.reports.column.Summary"), DataColumnType.WIDE_TEXT)
                                                            },
                                                            new CountGrouping(),
                                                            ViewType.CURRENT
  );
  
  /**
   * The priority column passes two nulls and then DataColumnSortOrder.DESCENDING, so its default
   * sort is descending, unlike the other columns here. The name comes from the priority table
   * through alias PR.
   */
  public static final QueryView priorityView = new QueryView("viewKey.priority",
                                                             new I18nKey("com.syverix.dataplane.builtin.reports.column.Priority"),
                                                             new QueryColumn[]{
                                                                     new QueryColumn("PR.pname", "Priority", new I18nKey("com.syverix.dataplane.builtin.reports.column.Priority"), 
                                                                             DataColumnType.PRIORITY, null, null, DataColumnSortOrder.DESCENDING)
                                                             },
                                                             new FixedJoinClause("LEFT JOIN [priority] PR ON PR.id=JI.priority"),
                                                             ViewType.CURRENT
  );
  
  /**
   * The resolution name comes through alias R. Unresolved issues have no matching resolution row,
   * so they show NULL here.
   */
  public static final QueryView resolutionView = new QueryView("viewKey.resolution",
                                                               new I18nKey("com.syverix.dataplane.builtin.reports.column.Resolution"),
                                                               new QueryColumn[]{
                                                                       new QueryColumn("R.pname", "Resolution", new I18nKey("com.syverix.dataplane.builtin.reports.column.Resolution"), DataColumnType.RESOLUTION)
                                                               },
                                                               new FixedJoinClause("LEFT JOIN [resolution] R on R.id=JI.resolution"),
                                                               ViewType.CURRENT
  );
  
  /**
   * The status name comes from issuestatus through alias IST. It is kept apart from ISTC so that
   * it can be used together with the status category view.
   */
  public static final QueryView statusView = new QueryView("viewKey.status", new I18nKey("com.syverix.dataplane.builtin.reports.column.Status"),
                                                           new QueryColumn[]{
                                                                   new QueryColumn("IST.pname", "IssueStatus", new I18nKey("com.syverix.dataplane.builtin.reports.column.Status"), DataColumnType.STATUS)
                                                           },
                                                           new FixedJoinClause("LEFT JOIN [issuestatus] IST on IST.id=JI.issuestatus"),
                                                           ViewType.CURRENT
  );
  
  /**
   * This date and the next three date views read their column directly from the issue row and are
   * typed DATE. None of them needs a join.
   */
  public static final QueryView createdView = new QueryView("viewKey.created",
                                                            new I18nKey("com.syverix.dataplane.builtin.reports.column.Created"),
                                                            new QueryColumn[]{
                                                                    new QueryColumn("JI.created", "Created", new I18nKey("com.syverix.dataplane.builtin.reports.column.Created"), DataColumnType.DATE)
                                                            },
                                                            new CountGrouping(),
                                                            ViewType.CURRENT
  );
  
  public static final QueryView updatedView = new QueryView("viewKey.updated",
                                                            new I18nKey("com.syverix.dataplane.builtin.reports.column.Updated"),
                                                            new QueryColumn[]{
                                                                    new QueryColumn("JI.updated", "Updated", new I18nKey("com.syverix.dataplane.builtin.reports.column.Updated"), DataColumnType.DATE)
                                                            },
                                                            new CountGrouping(),
                                                            ViewType.CURRENT
  );
  
  public static final QueryView dueDateView = new QueryView("viewKey.duedate",
                                                            new I18nKey("com.syverix.dataplane.builtin.reports.column.DueDate"),
                                                            new QueryColumn[]{
                                                                    new QueryColumn("JI.duedate", "DueDate", new I18nKey("com.syverix.dataplane.builtin.reports.column.DueDate"), DataColumnType.DATE)
                                                            },
                                                            new CountGrouping(),
                                                            ViewType.CURRENT
  );
  
  /**
   * The resolution date is NULL for issues that have no resolution date set. Nothing here replaces
   * that NULL with another value.
   */
  public static final QueryView resolutionDateView = new QueryView("viewKey.resolutiondate",
                                                                   new I18nKey("com.syverix.dataplane.builtin.reports.column.ResolutionDate"),
                                                                   new QueryColumn[]{
                                                                           new QueryColumn("JI.resolutiondate", "ResolutionDate", new I18nKey("com.syverix.dataplane.builtin.reports.column.ResolutionDate"), DataColumnType.DATE)
                                                                   },
                                                                   new CountGrouping(),
                                                                   ViewType.CURRENT
  );
  
  /**
   * The vote count is read as LONG directly from JI.votes.
   */
  public static final QueryView votesView = new QueryView("viewKey.votes",
                                                          new I18nKey("com.syverix.dataplane.builtin.reports.column.Votes"),
                                                          new QueryColumn[]{
                                                                  new QueryColumn("JI.votes", "Votes", new I18nKey("com.syverix.dataplane.builtin.reports.column.Votes"), DataColumnType.LONG)
                                                          },
                                                          new CountGrouping(),
                                                          ViewType.CURRENT
  );

  /**
   * Dividing by 3600.0 turns the stored seconds into decimal hours, so 5400 gives 1.5. The .0
   * keeps the database from doing integer division, which would give 1.
   */
  public static final QueryView timeOriginalEstimateView = new QueryView("viewKey.timeoriginalestimate",
                                                                         new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeOriginalEstimate"),
                                                                         new QueryColumn[]{
                                                                                 new QueryColumn("JI.timeoriginalestimate / 3600.0", "TimeOriginalEstimate", new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeOriginalEstimate"), DataColumnType.HOURS)
                                                                         },
                                                                         new CountGrouping(),
                                                                         ViewType.CURRENT
  );

  /**
   * The same seconds-to-hours conversion applies to the remaining estimate, so 1800 gives 0.5. A
   * NULL estimate stays NULL after the division.
   */
  public static final QueryView timeEstimateView = new QueryView("viewKey.timeestimate",
                                                                 new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemaining"),
                                                                 new QueryColumn[]{
                                                                         new QueryColumn("JI.timeestimate / 3600.0", "TimeEstimate", new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemaining"), DataColumnType.HOURS)
                                                                 },
                                                                 new CountGrouping(),
                                                                 ViewType.CURRENT
  );

  /**
   * The time spent is also converted from seconds, so 36000 gives 10.0 hours.
   */
  public static final QueryView timeSpentView = new QueryView("viewKey.timespent",
                                                              new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpent"),
                                                              new QueryColumn[]{
                                                                      new QueryColumn("JI.timespent / 3600.0", "TimeSpent", new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpent"), DataColumnType.HOURS)
                                                              },
                                                              new CountGrouping(),
                                                              ViewType.CURRENT
  );
  
  /**
   * Components are reached through nodeassociation rows of type 'IssueComponent'. An issue yields
   * one row per component, and one row with a NULL name if it has none. The column carries the
   * PIVOT flag. LIKE without wildcards acts as a plain match on the entity and association type.
   */
  public static final QueryView componentsView = new QueryView("viewKey.components",
                                                               new I18nKey("com.syverix.dataplane.builtin.reports.column.Components"),
                                                               new QueryColumn[]{
                                                                       new QueryColumn("CMP.cname", "Component",
                                                                               new I18nKey("com.syverix.dataplane.builtin.reports.column.Components"), DataColumnType.TEXT, null, QueryColumnFlag.PIVOT)
                                                               },
                                                               new FixedJoinClause("LEFT JOIN [nodeassociation] NAC ON NAC.source_node_id=JI.id AND NAC.source_node_entity LIKE 'Issue' AND NAC.association_type LIKE 'IssueComponent' LEFT JOIN [component] CMP ON CMP.id=NAC.sink_node_id"),
                                                               ViewType.CURRENT
  );
  
  /**
   * Affected versions come through association type 'IssueVersion' into projectversion under alias
   * AV. An issue with several affected versions gives one row for each.
   */
  public static final QueryView affectsVersionView = new QueryView("viewKey.affectsVersion",
                                                                  new I18nKey("com.syverix.dataplane.builtin.reports.column.AffectsVersion"),
                                                                  new QueryColumn[]{
                                                                          new QueryColumn("AV.vname", "AffectsVersion",
                                                                                  new I18nKey("com.syverix.dataplane.builtin.reports.column.AffectsVersion"), DataColumnType.TEXT, null, QueryColumnFlag.PIVOT)
                                                                  },
                                                                  new FixedJoinClause("LEFT JOIN [nodeassociation] NAAV ON NAAV.source_node_id=JI.id AND NAAV.source_node_entity LIKE 'Issue' AND NAAV.association_type LIKE 'IssueVersion' LEFT JOIN [projectversion] AV ON AV.id=NAAV.sink_node_id"),
                                                                  ViewType.CURRENT
  );
  
  /**
   * Fix versions use their own aliases, NAFV and FV, and the 'IssueFixVersion' association. This
   * lets them be joined next to the affected versions on the same projectversion table without a
   * clash.
   */
  public static final QueryView fixVersionView = new QueryView("viewKey.fixVersion",
                                                               new I18nKey("com.syverix.dataplane.builtin.reports.column.FixVersion"),
                                                               new QueryColumn[]{
                                                                       new QueryColumn("FV.vname", "FixVersion", 
                                                                               new I18nKey("com.syverix.dataplane.builtin.reports.column.FixVersion"), DataColumnType.TEXT, null, QueryColumnFlag.PIVOT)
                                                               },
                                                               new FixedJoinClause("LEFT JOIN [nodeassociation] NAFV ON NAFV.source_node_id=JI.id AND NAFV.source_node_entity LIKE 'Issue' AND NAFV.association_type LIKE 'IssueFixVersion' LEFT JOIN [projectversion] FV ON FV.id=NAFV.sink_node_id"),
                                                               ViewType.CURRENT
  );
  
  /**
   * Only label rows whose fieldid is NULL are joined. An issue yields one row per such label, or
   * one NULL row if it has none.
   */
  public static final QueryView labelsView = new QueryView("viewKey.labels",
                                                           new I18nKey("com.syverix.dataplane.builtin.reports.column.Labels"),
                                                           new QueryColumn[]{
                                                                   new QueryColumn("LL.label", "Label",
                                                                           new I18nKey("com.syverix.dataplane.builtin.reports.column.Labels"), DataColumnType.TEXT, null, QueryColumnFlag.PIVOT)
                                                           },
                                                           new FixedJoinClause("LEFT JOIN [label] LL ON LL.issue=JI.id AND LL.fieldid IS NULL"),
                                                           ViewType.CURRENT
  );

  /**
   * The security level name is matched on JI.security. Issues with no level set get NULL.
   */
  public static final QueryView securityView = new QueryView("viewKey.security",
                                                             new I18nKey("com.syverix.dataplane.common.securityLevel"),
                                                             new QueryColumn[]{
                                                                     new QueryColumn("SISL.name", "SecurityLevel",
                                                                             new I18nKey("com.syverix.dataplane.common.securityLevel"), DataColumnType.TEXT)
                                                             },
                                                             new FixedJoinClause("LEFT JOIN [schemeissuesecuritylevels] SISL ON SISL.id=JI.security"),
                                                             ViewType.CURRENT
  );

  /**
   * Unlike the other joins, this one starts from the project (P.id) and not from the issue. So
   * every issue in a project gets that project's category, through a 'ProjectCategory'
   * association.
   */
  public static final QueryView projectCategoryView = new QueryView("viewKey.projectCategory",
                                                                    new I18nKey("com.syverix.dataplane.common.projectCategory"),
                                                                    new QueryColumn[]{
                                                                            new QueryColumn("PC.cname", "ProjectCategory",
                                                                                    new I18nKey("com.syverix.dataplane.common.projectCategory"), DataColumnType.TEXT)
                                                                    },
                                                                    new FixedJoinClause("LEFT JOIN [nodeassociation] NAPC ON NAPC.association_type LIKE 'ProjectCategory' AND NAPC.source_node_id=P.id LEFT JOIN [projectcategory] PC on PC.id=NAPC.sink_node_id"),
                                                                    ViewType.CURRENT
  );

}
