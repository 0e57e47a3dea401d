/*
 * Configures the worklog report. It builds one HISTORICAL query template from three views and a
 * single grouping array: the fixed groupings come first, then the base groupings, then the
 * optional ones, and a WorklogFilterNode is applied. Four scalar stats and two table builders read
 * that query through the string key "queryKey.issuesWorkLog". Four of the layouts bundle the HTML
 * table with all four stats, and the plain table and export views wrap the TABLE-format builder.
 * The constructor passes these views, the query, the option types and the view types to
 * ReportConfigs, and every instance shares the static fields.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.ScalarDataView;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * A report that shows the worklog entries for the selected period of time. Requires that the time period for the report be one of the
 * historical ones.
 */
public class IssuesWorkLogReport extends ReportConfigs {
    private static QueryGrouping[] baseGroupings = {ReportField.projectGrouping, ReportField.reporterGrouping, ReportField.resolutionGrouping, ReportField.issueTypeGrouping, ReportField.securityLevelGrouping, ReportField.projectCategoryGrouping, ReportField.summaryGrouping};

    /**
     * The creator grouping is added only when ProjectIssueColumns.supportsPivot() returns true
     * during class initialization. Otherwise the array is empty, so ArrayUtils.addAll contributes
     * nothing and the base groupings end the combined array.
     */
    private static QueryGrouping[] optionalGroupings = ProjectIssueColumns.supportsPivot() ? new QueryGrouping[] {ReportField.creatorGrouping} :                                                       new QueryGrouping[0];

    // groupings placed ahead of the base and optional ones
    private static final QueryGrouping[] fixedGroupings = {ReportField.worklogAuthorGrouping, ReportField.issueGrouping};
    // hidden view that will be used to calculate totals and other stats, in particular the number of issues
    protected static final QueryView worklogIssueCountView = new QueryView("worklogIssueCount", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), new QueryColumn[] { new QueryColumn("count(DISTINCT JI.id)", "num_issues", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), DataColumnType.ISSUE_COUNT)}, new CountGrouping(), ViewType.CURRENT, QueryView.Flag.REQUIRED_HIDDEN);
    /**
     * The stats below refer to the "num_issues" alias of worklogIssueCountView by name, so
     * renaming that column means updating all four of them. COUNT(DISTINCT JI.id) counts each
     * issue once however many worklog rows it has: three entries on one issue give 1, not 3.
     */
    private static final QueryView views[] = { BuiltinQueryViews.historicalWorklogBaseView, BuiltinQueryViews.worklogBaseIssueView, worklogIssueCountView };

    // ------------------------------------------------------------------------------------------------- Presentation Layer

    private static final QueryTemplate issuesWorkLogQuery = new
        QueryTemplate("queryKey.issuesWorkLog",
        QueryType.HISTORICAL, views, (QueryGrouping[]) ArrayUtils.addAll(fixedGroupings, ArrayUtils.addAll(baseGroupings, optionalGroupings)), null, null, new String[0], new QueryFilterNode[] { new WorklogFilterNode() }, null, new QueryTemplateCustomFieldViewConstant[0], new QueryTemplateCustomFieldGroupingConstant[] { QueryTemplateCustomFieldGroupingConstant.CURRENT, QueryTemplateCustomFieldGroupingConstant.WORKLOG_ATTRIBUTE}, TemplateFlag.PERFORMS_JQL_TRANSFORMATION);

    /**
     * The query key string must equal the key of issuesWorkLogQuery, or the stat is not tied to
     * that query. COLUMN_SUM totals "timeworkedhours" across the result. Unlike the other three
     * stats, it passes no format and no "reportTable" id.
     */
    private static final ScalarDataView totalHoursStat =
        new ScalarDataView("statTotal",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalHours.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalHours.title"),
            "queryKey.issuesWorkLog", "timeworkedhours", "num_issues",
            ScalarDataView.Operation.COLUMN_SUM);

    /**
     * COLUMN_AVERAGE over "timeworkedhours" with PEER_DEPENDENT format. The trailing "reportTable"
     * is the same id that both table builders use, so keep these strings equal if either one
     * changes.
     */
    private static final ScalarDataView averageHoursStat =
        new ScalarDataView("statAverage",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageHours.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageHours.title"),
            "queryKey.issuesWorkLog", DataViewFormat.PEER_DEPENDENT, "timeworkedhours", "num_issues",
            ScalarDataView.Operation.COLUMN_AVERAGE, "reportTable");

    /**
     * Same arguments as the average stat except the operation, which is COLUMN_MIN.
     */
    private static final ScalarDataView minHoursStat =
        new ScalarDataView("statMin",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minHours.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minHours.title"),
            "queryKey.issuesWorkLog", DataViewFormat.PEER_DEPENDENT, "timeworkedhours", "num_issues",
            ScalarDataView.Operation.COLUMN_MIN, "reportTable");

    /**
     * Same arguments as the average stat except the operation, which is COLUMN_MAX.
     */
    private static final ScalarDataView maxHoursStat =
        new ScalarDataView("statMax",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxHours.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxHours.title"),
            "queryKey.issuesWorkLog", DataViewFormat.PEER_DEPENDENT, "timeworkedhours", "num_issues",
            ScalarDataView.Operation.COLUMN_MAX, "reportTable");

    /**
     * The TABLE-format builder, wrapped by tableView and tableExport. It shares the "reportTable"
     * id and the query key with the HTML builder below.
     */
    private static final TableDataViewBuilder issuesWorkLogTable =
        new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.name"),
            "queryKey.issuesWorkLog", DataViewFormat.TABLE);

    /**
     * The HTML_TABLE-format builder, the one placed in every soy-based layout. It differs from the
     * builder above only in format.
     */
    private static final TableDataViewBuilder issuesWorkLogHtmlTable =
        new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.name"),
            "queryKey.issuesWorkLog", DataViewFormat.HTML_TABLE);

    /**
     * The HTML layout renders tableStatReportView. The list gives the table first, followed by
     * total, average, min and max.
     */
    private static final ChartTemplate htmlTemplate =
        new ChartTemplate(BuiltInSoyTemplates.tableStatReportView, new ArrayList<DataView>(
            Arrays.asList(issuesWorkLogHtmlTable, totalHoursStat, averageHoursStat, minHoursStat, maxHoursStat)));

    /**
     * Stored as csvTemplate but built as a ChartFirstLayout over the gadget soy view, with the
     * same five data views in the same order.
     */
    private static final ChartFirstLayout csvTemplate =
        new ChartFirstLayout(BuiltInSoyTemplates.tableStatGadgetView, new ArrayList<DataView>(
            Arrays.asList(issuesWorkLogHtmlTable, totalHoursStat, averageHoursStat, minHoursStat, maxHoursStat)));

    /**
     * Stored as xmlTemplate but built as a ChartFirstAltLayout over the same gadget view and data
     * views as csvTemplate.
     */
    private static final ChartFirstAltLayout xmlTemplate =
        new ChartFirstAltLayout(BuiltInSoyTemplates.tableStatGadgetView, new ArrayList<DataView>(
            Arrays.asList(issuesWorkLogHtmlTable, totalHoursStat, averageHoursStat, minHoursStat, maxHoursStat)));

    /**
     * The Excel binding uses the PDF table-and-stat soy view, with the same five data views.
     */
    private static final ExcelTemplateBinding excelTemplate =
            new ExcelTemplateBinding(BuiltInSoyTemplates.pdfTableStatReportView, new ArrayList<DataView>(
                Arrays.asList(issuesWorkLogHtmlTable, totalHoursStat, averageHoursStat, minHoursStat, maxHoursStat)));

    /**
     * Wraps the TABLE-format builder, not the HTML one the layouts use.
     */
    private static final SingleValueDataView tableView =
        new SingleValueDataView(issuesWorkLogTable);
    /**
     * Export also reads from the TABLE-format builder.
     */
    private static final ExportDataView tableExport =
        new ExportDataView(issuesWorkLogTable);

    /**
     * Constructs the report configuration.
     */
    public IssuesWorkLogReport() {
        // The cast on htmlTemplate makes Arrays.asList infer List<ReportView> for the mixed view
        // types. The time-period options match the HISTORICAL query. GroupingOption receives false
        // and the keys of the issue, summary and worklog-author groupings. WORKLOG sits among the
        // view types alongside CALCULATED and CURRENT.
        super(
            // key of descriptor
            "reportKey.issuesWorkLogReport",
            // name
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.name"),
            // summary
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.summary"),
            // description
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.description"),
            // usage
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.usage"),
            // short description
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesWorkLogReport.shortDescription"),
            // thumbnail
            new AppWebResource("com.syverix.dataplane:builtInReports", "IssuesWorkLogReport/reportThumbnail.png"),
             // vendor information
            VendorInfo.defaultVendor,
            // categories
            Arrays.asList("advanced"),
            // views
            Arrays.asList((ReportView)htmlTemplate, csvTemplate, xmlTemplate, tableView, tableExport, excelTemplate),
            // queries
            Arrays.asList(issuesWorkLogQuery),
            // default soy template
            BuiltInSoyTemplates.defaultTableOptionConfig, 
            null, 
            // map of configuration option keys to i18n keys
            null,
            // options
            new ReportConfigOptionType[] {ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION, ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION, ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION, ReportConfigOptionType.SHOW_DATA_OPTION, ReportConfigOptionType.DESCRIPTIONS_OPTION, new GroupingOption(false, new ArrayList<String>(Arrays.asList(ReportField.issueGrouping.getKey(), ReportField.summaryGrouping.getKey(), ReportField.worklogAuthorGrouping.getKey()))), ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION, ReportConfigOptionType.SCRIPT_OPTION, ReportConfigOptionType.SCRIPT_LIST_OPTION }, new ColumnPair[0],
            // view types
            new ViewType[] { ViewType.CALCULATED, ViewType.WORKLOG, ViewType.CURRENT },
            null,
            false
        );
    }
}
