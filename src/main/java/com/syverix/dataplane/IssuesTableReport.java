/*
 * Defines a non-historical issue table report built on a single query template. That template
 * joins a hidden base view of issue id, key and number with many optional field views and five
 * calculated per-issue subquery views, covering comment dates, comment count, watchers, past
 * assignees and transitions. The creator and status category views are appended only when
 * ProjectIssueColumns.supportsPivot() returns true at class load. A TABLE view feeds the binding
 * and export, and an HTML table view is the only view in each of the four templates. Everything is
 * static and shared, and the no-argument constructor passes it all to ReportConfigs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.join.SubqueryQueryJoin;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class IssuesTableReport extends ReportConfigs {
	/**
	 * Both joins are LEFT JOINs, so a PT row is kept even when no matching issue or project row
	 * exists.
	 */
	private static final QueryView baseView = new QueryView("viewKey.base",
			new I18nKey("com.syverix.dataplane.builtin.views.base"), new QueryColumn[] {
				new QueryColumn("JI.id", "IssueID", CommonI18nKeys.issueIdKey, DataColumnType.LONG, null, QueryColumnFlag.HIDDEN),
						ProjectIssueColumns.getIssueKeyColumn(),
						ProjectIssueColumns.getIssueNumColumn() }, new FixedJoinClause(
					"LEFT JOIN [jiraissue] JI ON JI.id=PT.id LEFT JOIN [project] P on P.id=JI.project "), ViewType.CURRENT,
			QueryView.Flag.REQUIRED_HIDDEN);

	/**
	 * The outer columns read [SUB].date_of_first_comment and [SUB].date_of_last_comment, which
	 * must match the aliases of the subquery's min and max columns. The where clause "1=1" applies
	 * no filter. The RIGHT JOIN keeps every jiraissue row, so an issue with no jiraaction rows
	 * still gets a group, with null first and last dates from min and max.
	 */
	private static final QueryView commentDatesView = new QueryView("viewKey.commentDates",
			new I18nKey("com.syverix.dataplane.builtin.views.commentDates"), new QueryColumn[] {
				new QueryColumn("[SUB].date_of_first_comment", "date_of_first_comment", new I18nKey(
						"com.syverix.dataplane.builtin.reports.column.DateOfFirstComment"), DataColumnType.DATE_TIME),
						new QueryColumn("[SUB].date_of_last_comment", "date_of_last_comment", new I18nKey(
								"com.syverix.dataplane.builtin.reports.column.DateOfLastComment"), DataColumnType.DATE_TIME) },
			new SubqueryQueryJoin(
					new QueryColumn[] {
							new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG),
							new QueryColumn("min(JA.created)", "date_of_first_comment", new I18nKey(
									"com.syverix.dataplane.builtin.reports.column.DateOfFirstComment"), DataColumnType.DATE_TIME),
									new QueryColumn("max(JA.created)", "date_of_last_comment", new I18nKey(
											"com.syverix.dataplane.builtin.reports.column.DateOfLastComment"), DataColumnType.DATE_TIME) },
									"FROM [jiraaction] JA RIGHT JOIN [jiraissue] JI ON JI.id=JA.issueid",  /* fromAndJoins */
									"1=1",  /* whereClause */
									new String[] {
						"JI.id" /* groups */
					}),
			ViewType.CALCULATED);

	/**
	 * The INNER JOIN leaves issues without jiraaction rows out of the subquery, and coalesce turns
	 * their missing count into 0. An issue with three jiraaction rows shows 3, and one with none
	 * shows 0.
	 */
	private static final QueryView commentCountView = new QueryView("viewKey.commentCount", new I18nKey(
			"com.syverix.dataplane.builtin.reports.column.NumberOfComments"), new QueryColumn[] {
				new QueryColumn("coalesce([SUB].num_comments,0)", "num_comments", new I18nKey(
						"com.syverix.dataplane.builtin.reports.column.NumberOfComments"), DataColumnType.LONG) }, new SubqueryQueryJoin(
								new QueryColumn[] {
										new QueryColumn("JI.id", "id", new I18nKey(
												"com.syverix.dataplane.builtin.reports.column.IssueID"), DataColumnType.LONG),
												new QueryColumn("count(1)", "num_comments", new I18nKey(
														"com.syverix.dataplane.builtin.reports.column.NumberOfComments"), DataColumnType.LONG) },
														"FROM [jiraissue] JI INNER JOIN [jiraaction] JA on JI.id=JA.issueid",  /* fromAndJoins */
														"1=1",  /* whereClause */
														new String[] {
						"JI.id" /* groups */
					}), ViewType.CALCULATED);

	/**
	 * count(DISTINCT UAW.source_name) counts each source name once even across repeated
	 * association rows. Only rows whose association_type matches the pattern 'WatchIssue', which
	 * has no wildcard characters, are joined. The outer coalesce reads the subquery alias
	 * num_watchers, while the outer column is named NumberOfWatchers.
	 */
	private static final QueryView watchersView = new QueryView("viewKey.numberOfWatchers", new I18nKey(
			"com.syverix.dataplane.builtin.reports.column.NumberOfWatchers"), new QueryColumn[] {
				new QueryColumn("coalesce([SUB].num_watchers,0)", "NumberOfWatchers", new I18nKey(
						"com.syverix.dataplane.builtin.reports.column.NumberOfWatchers"), DataColumnType.LONG) },
						new SubqueryQueryJoin(
								new QueryColumn[] {
										new QueryColumn("JI.id", "id", new I18nKey(
												"com.syverix.dataplane.builtin.reports.column.IssueID"), DataColumnType.LONG),
												new QueryColumn("count(DISTINCT UAW.source_name)", "num_watchers", new I18nKey(
														"com.syverix.dataplane.builtin.reports.column.NumberOfWatchers"), DataColumnType.LONG) },
														"FROM [jiraissue] JI INNER JOIN [userassociation] UAW on JI.id=UAW.sink_node_id AND UAW.association_type LIKE 'WatchIssue'",  /* fromAndJoins */
														"1=1",  /* whereClause */
														new String[] {
						"JI.id" /* groups */
					}), ViewType.CALCULATED);

	/**
	 * Rows come straight from artstate grouped by issue id, and each distinct assignee counts
	 * once, so an issue whose rows list assignees A, B, A gets 2. SQL's count(DISTINCT ...)
	 * ignores nulls, so rows without an assignee add nothing. Issues with no artstate rows show 0
	 * through coalesce.
	 */
	private static final QueryView pastAssigneesView = new QueryView("viewKey.numberOfPastAssignees", new I18nKey(
			"com.syverix.dataplane.builtin.reports.column.NumberOfPastAssignees"), new QueryColumn[] {
				new QueryColumn("coalesce([SUB].past_assignees,0)", "NumberOfPastAssignees", new I18nKey(
						"com.syverix.dataplane.builtin.reports.column.NumberOfPastAssignees"), DataColumnType.LONG) },
						new SubqueryQueryJoin(
								new QueryColumn[] {
										new QueryColumn("ASTI.issueid", "id", new I18nKey(
												"com.syverix.dataplane.builtin.reports.column.IssueID"), DataColumnType.LONG),
												new QueryColumn("count(DISTINCT ASTI.assignee)", "past_assignees", new I18nKey(
														"com.syverix.dataplane.builtin.reports.column.NumberOfPastAssignees"),
														DataColumnType.LONG) },
														"FROM [artstate] ASTI ",  /* fromAndJoins */
														"1=1",  /* whereClause */
														new String[] {
						"ASTI.issueid" /* groups */
					}), ViewType.CALCULATED);

	/**
	 * Each artstate row adds 1 when its id_delta_status is above zero and 0 otherwise, so rows
	 * with deltas 0, 2, 0, 1 give 2. Issues with no artstate rows have no subquery row and show 0
	 * through coalesce.
	 */
	private static final QueryView transitionsView = new QueryView("viewKey.totalTransitions", new I18nKey(
			"com.syverix.dataplane.builtin.reports.column.TotalTransitions"), new QueryColumn[] {
				new QueryColumn("coalesce([SUB].TotalTransitions,0)", "TotalTransitions", new I18nKey(
						"com.syverix.dataplane.builtin.reports.column.TotalTransitions"), DataColumnType.LONG) },
						new SubqueryQueryJoin(
								new QueryColumn[] {
										new QueryColumn("ASTT.issueid", "id", new I18nKey(
												"com.syverix.dataplane.builtin.reports.column.IssueID"), DataColumnType.LONG),
										new QueryColumn("sum(CASE WHEN ASTT.id_delta_status > 0  THEN 1 ELSE 0 END)", "TotalTransitions",
												new I18nKey("com.syverix.dataplane.builtin.reports.column.TotalTransitions"),
												DataColumnType.LONG) },
												"FROM [artstate] ASTT ",  /* fromAndJoins */
												"1=1",  /* whereClause */
												new String[] { "ASTT.issueid" /* groups */
										}), ViewType.CALCULATED);

	/**
	 * baseView comes first, followed by the shared optional field views and then the five
	 * calculated views defined above.
	 */
	private static final QueryView[] baseViews = new QueryView[] { baseView, OptionalDataViews.projectView,
		OptionalDataViews.summaryView, OptionalDataViews.priorityView, OptionalDataViews.statusView, OptionalDataViews.resolutionView,
		OptionalDataViews.reporterView, OptionalDataViews.assigneeView, OptionalDataViews.issueTypeView, OptionalDataViews.createdView,
		OptionalDataViews.updatedView, OptionalDataViews.dueDateView, OptionalDataViews.resolutionDateView,
		OptionalDataViews.votesView, OptionalDataViews.timeOriginalEstimateView, OptionalDataViews.timeEstimateView,
		OptionalDataViews.timeSpentView, OptionalDataViews.componentsView, OptionalDataViews.affectsVersionView,
		OptionalDataViews.fixVersionView, OptionalDataViews.labelsView, OptionalDataViews.securityView,
		OptionalDataViews.projectCategoryView, commentDatesView, commentCountView, watchersView, pastAssigneesView, transitionsView, };

	/**
	 * The check runs once at class initialization. When supportsPivot() is false the array is
	 * empty and allViews holds exactly the base views.
	 */
	private static final QueryView[] optionalViews = ProjectIssueColumns.supportsPivot() ? new QueryView[] {
		OptionalDataViews.creatorView, OptionalDataViews.statusCategoryView } : new QueryView[] {};
	/**
	 * The cast is needed because ArrayUtils.addAll is declared to return Object[].
	 */
	private static final QueryView[] allViews = (QueryView[]) ArrayUtils.addAll(baseViews, optionalViews);

	/**
	 * The query is NONHISTORICAL and passes no groupings. Sorting comes from
	 * ProjectIssueColumns.getSortColumns(), the keys of the project, priority, status and summary
	 * views are passed as a string array, and the CURRENT_ISSUE_FIELDS custom-field constant is
	 * supplied.
	 */
	private static final QueryTemplate issuesTableQuery = new QueryTemplate("queryKey.issuesTable", QueryType.NONHISTORICAL,
			allViews, null, ProjectIssueColumns.getSortColumns(), null,
			new String[] { OptionalDataViews.projectView.getKey(), OptionalDataViews.priorityView.getKey(),
			OptionalDataViews.statusView.getKey(), OptionalDataViews.summaryView.getKey() }, DefaultFilters.getFilters(),
			null, new QueryTemplateCustomFieldViewConstant[] { QueryTemplateCustomFieldViewConstant.CURRENT_ISSUE_FIELDS }, null);

	/**
	 * Both table views share the id "reportTable" and the key "queryKey.issuesTable", differing
	 * only in format. This TABLE view backs tableBinding and tableExport.
	 */
	private static final TableDataViewBuilder tableView = new TableDataViewBuilder("reportTable", new I18nKey(
			"com.syverix.dataplane.builtin.reports.IssuesTableReport.name"),
			"queryKey.issuesTable", DataViewFormat.TABLE);
	private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder("reportTable", new I18nKey(
            "com.syverix.dataplane.builtin.reports.IssuesTableReport.name"),
            "queryKey.issuesTable", DataViewFormat.HTML_TABLE);

	/**
	 * Each template gets its own one-element list holding only htmlTableView. tableStatsTemplate
	 * and tableHtmlTemplate use the same gadget soy template with different layout classes.
	 */
	private static final ChartTemplate tableSoyTemplate = new ChartTemplate(BuiltInSoyTemplates.tableReportView,
			new ArrayList<DataView>(Arrays.asList(htmlTableView)));

	private static final ChartFirstLayout tableStatsTemplate = new ChartFirstLayout(BuiltInSoyTemplates.tableGadgetView,
			new ArrayList<DataView>(Arrays.asList(htmlTableView)));

	private static final ChartFirstAltLayout tableHtmlTemplate = new ChartFirstAltLayout(BuiltInSoyTemplates.tableGadgetView,
			new ArrayList<DataView>(Arrays.asList(htmlTableView)));
	
	/**
	 * Pairs the PDF table soy template with the HTML table view.
	 */
	private static final ExcelTemplateBinding tableExportTemplate = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfTableReportView,
			new ArrayList<DataView>(Arrays.asList(htmlTableView)));

	private static final SingleValueDataView tableBinding = new SingleValueDataView(tableView);
	private static final ExportDataView tableExport = new ExportDataView(tableView);

	/**
	 * This is the only constructor, so the key, texts, the tag "advanced" and the null labels and
	 * colors are fixed. The option types offer JQL, current view, descriptions and script options.
	 * Only the CALCULATED and CURRENT view types are allowed, without HISTORICAL.
	 */
	public IssuesTableReport() {
		super("reportKey.issuesTableReport", 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesTableReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesTableReport.summary"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesTableReport.description"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesTableReport.usage"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesTableReport.shortDescription"), 
				new AppWebResource("com.syverix.dataplane:builtInReports",
						"IssuesTableReport/reportThumbnail.png"), VendorInfo.defaultVendor,
						Arrays.asList("advanced"),
						Arrays.asList(tableSoyTemplate, tableStatsTemplate, tableHtmlTemplate, tableBinding, tableExportTemplate, tableExport),
						Arrays.asList(issuesTableQuery), BuiltInSoyTemplates.defaultTableOptionConfig, null /* labelI18nKeys */,
						null /* colors */, new ReportConfigOptionType[] { ReportConfigOptionType.JQL_OPTION, ReportConfigOptionType.CURRENT_VIEW_OPTION,
						ReportConfigOptionType.DESCRIPTIONS_OPTION, ReportConfigOptionType.SCRIPT_OPTION,
						ReportConfigOptionType.SCRIPT_LIST_OPTION }, new ColumnPair[0],
						new ViewType[] { ViewType.CALCULATED, ViewType.CURRENT }, null, false);
	}
}
