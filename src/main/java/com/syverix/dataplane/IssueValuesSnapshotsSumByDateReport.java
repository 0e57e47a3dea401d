/*
 * Defines a built-in report that, for each grouping of a historical query, sums per-issue hours
 * spent or remaining and counts distinct issues in a hidden column. Field initializers run in
 * textual order and build the two sum views and then the view array. The static initializer then
 * builds the query from that array, followed by the average, minimum and maximum statistics, the
 * chart, the tables and the six layouts. The constructor hands these shared objects to
 * ReportConfigs. getAdditionalDescription puts the name of the first selected value view in front
 * of the status filter text.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.config.spec.ReportConfigOptionStatusFilterSpec;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;
import com.syverix.dataplane.report.data.view.ScalarDataView;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class IssueValuesSnapshotsSumByDateReport extends ReportConfigs {
    /**
     * Sums hours spent per group: AST.timespent is divided by the decimal 3600.0, which keeps
     * fractions of an hour, and a null becomes 0 before summing; for example 5400, 1800 and null
     * give 1.5 + 0.5 + 0 = 2.0 hours.
     */
    private static final QueryView timeSpentView = new QueryView("queryView.historicalTimeSpent", new I18nKey(
            "com.syverix.dataplane.builtin.reports.column.TimeSpentHistorical"), new QueryColumn[] {new QueryColumn("sum(coalesce(AST.timespent / 3600.0,0))", "StatSum",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpentHistorical"), DataColumnType.HOURS)}, new CountGrouping(), ViewType.HISTORICAL);
    /**
     * Same shape for AST.timeestimate; both sum views use the alias "StatSum", which the query
     * template and all three statistics name as their value column.
     */
    private static final QueryView timeEstimateView = new QueryView("queryView.historicalTimeEstimate", new I18nKey(
            "com.syverix.dataplane.builtin.reports.column.TimeRemainingHistorical"), new QueryColumn[] {new QueryColumn("sum(coalesce(AST.timeestimate / 3600.0,0))", "StatSum",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemainingHistorical"), DataColumnType.HOURS)}, new CountGrouping(), ViewType.HISTORICAL);
    /**
     * Java rejects a simple-name forward reference in a static initializer, so both sum views must
     * stay declared above this array; the last view counts each issue once per group through
     * DISTINCT under the alias "IssueCount".
     */
    private static final QueryView[] views = new QueryView[] {BuiltinQueryViews.historicalBaseView, timeSpentView,
            timeEstimateView, new QueryView("queryView.issueCount", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
                    new QueryColumn[] {new QueryColumn("count(DISTINCT JI.id)", "IssueCount", new I18nKey(
                            "com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), DataColumnType.ISSUE_COUNT)}, new CountGrouping(), ViewType.HISTORICAL,
                            QueryView.Flag.REQUIRED_HIDDEN)};
    /**
     * Final statics left unassigned here are each assigned exactly once in the static initializer
     * below, as Java requires.
     */
    private static final QueryTemplate snapshotSumQuery;
    private static final ScalarDataView averageStat;
    private static final ScalarDataView minStat;
    private static final ScalarDataView maxStat;
    private static final ChartDataView chartView;
    private static final TableDataViewBuilder tableView;
    private static final TableDataViewBuilder htmlTableView;
    private static final ChartTemplate fullLayout;
    private static final ChartFirstLayout chartFirstLayout;
    private static final ChartFirstAltLayout chartFirstAltLayout;
    private static final SingleValueDataView tableOnlyLayout;
    private static final ExcelTemplateBinding tableLayout;
    private static final ExportDataView tableOnlyAltLayout;

    /**
     * Same registration shape as HistoricalSnapshotReport, but SUM_OPTION takes the place of
     * LINK_OPTION among the option types, and snapshotSumQuery is the only query.
     */
    public IssueValuesSnapshotsSumByDateReport() {
        super("reportKey.issueValuesSnapshotsSumByDateReport",
                new I18nKey("com.syverix.dataplane.builtin.reports.IssueValuesSnapshotsSumByDateReport.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.IssueValuesSnapshotsSumByDateReport.summary"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.IssueValuesSnapshotsSumByDateReport.description"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.IssueValuesSnapshotsSumByDateReport.usage"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.IssueValuesSnapshotsSumByDateReport.shortDescription"), new AppWebResource(
                        "com.syverix.dataplane:builtInReports", "IssueValuesSnapshotsSumByDateReport/reportThumbnail.png"), VendorInfo.defaultVendor, Arrays.asList("advanced",
                                "lifecycle"), Arrays.asList(new ReportView[] {fullLayout, chartFirstLayout, chartFirstAltLayout, tableOnlyLayout, tableOnlyAltLayout, tableLayout}),
                                Arrays.asList(new QueryTemplate[] {snapshotSumQuery}), BuiltInSoyTemplates.defaultChartOptionConfig, null, null, new ReportConfigOptionType[] {
                                ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION, ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
                                ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION,
                                ReportConfigOptionType.CUSTOM_OPTION, ReportConfigOptionType.INCLUDE_STATUS_OPTION, ReportConfigOptionType.SUM_OPTION,
                                ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION, ReportConfigOptionType.CHART_TYPE_OPTION, ReportConfigOptionType.SHOW_IN_CHART_OPTION,
                                ReportConfigOptionType.DESCRIPTIONS_OPTION, ReportConfigOptionType.SHOW_DATA_OPTION, ReportConfigOptionType.SCRIPT_OPTION,
                                ReportConfigOptionType.SCRIPT_LIST_OPTION}, new ColumnPair[0], new ViewType[] {ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL}, null,
                                true);
    }

    @Override
    public String getAdditionalDescription(ReportRenderState renderState, ReportDescriptor descriptor, CustomizerContext customizerContext) {
        // Starts empty, so with no selected view the result is exactly the status filter text.
        String additional = "";
        List<I18nKey> valueViewNames = descriptor.getSelectedViewNameList();
        // Only the first selected view name is used and any further names are ignored; for
        // example, a first name that resolves to "Time Spent" becomes the single argument of the
        // localized additionalDescription message.
        if (valueViewNames.size() > 0) {
            // The view name key is resolved to text with the same resolver that formats the
            // message, and is then passed in a Serializable array as the message argument.
            additional = additional
                    + renderState.getI18nResolver()
                    .getText("com.syverix.dataplane.builtin.reports.IssueValuesSnapshotsSumByDateReport.additionalDescription", new Serializable[]{((I18nKey) valueViewNames.get(0)).toText(renderState.getI18nResolver())});
        }
        // The status filter description follows in every case, whether or not a prefix was added.
        return additional + ReportConfigOptionStatusFilterSpec.describeStatusFilter(renderState, descriptor);
    }

    static {
        // A new array holding all current groupings followed by the detached historical ones; the
        // cast holds because commons-lang creates the array with the first argument's component
        // type.
        QueryGrouping[] ranges = (QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.detachedHistoricalGroupings);
        // Besides the status condition that admits AST.status IS NULL, this template also passes
        // timeSpentView's key, the sum alias "StatSum", two additional historical view constants,
        // and the CURRENT and HISTORICAL grouping constants.
        snapshotSumQuery = new QueryTemplate("queryKey.issueValuesSnapshotsSumByDate", QueryType.INVERSE_HISTORICAL, views, ranges, null, "$Q:includeStatus:AST.status OR AST.status IS NULL",
                new String[] {"queryView.historicalTimeSpent"}, DefaultFilters.getFilters(), "StatSum", new QueryTemplateCustomFieldViewConstant[] {
                QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_FLOAT_VIEWS, QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_SUM_FLOAT_VIEWS},
                new QueryTemplateCustomFieldGroupingConstant[] {QueryTemplateCustomFieldGroupingConstant.CURRENT, QueryTemplateCustomFieldGroupingConstant.HISTORICAL});
        // The three statistics read "StatSum" with "IssueCount" as their second column and name
        // "reportChart", chartView's id, as their peer; this report has no total statistic.
        averageStat = new ScalarDataView("statAverage", new I18nKey("com.syverix.dataplane.builtin.reports.stat.average.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.stat.average.title"), "queryKey.issueValuesSnapshotsSumByDate", DataViewFormat.PEER_DEPENDENT, "StatSum", "IssueCount",
                ScalarDataView.Operation.COLUMN_AVERAGE, "reportChart");
        minStat = new ScalarDataView("statMin",
                new I18nKey("com.syverix.dataplane.builtin.reports.stat.minimum.name"),
                new I18nKey("com.syverix.dataplane.builtin.reports.stat.minimum.title"),
                "queryKey.issueValuesSnapshotsSumByDate", DataViewFormat.PEER_DEPENDENT, "StatSum", "IssueCount", ScalarDataView.Operation.COLUMN_MIN, "reportChart");
        maxStat = new ScalarDataView("statMax", new I18nKey("com.syverix.dataplane.builtin.reports.stat.maximum.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.stat.maximum.title"), "queryKey.issueValuesSnapshotsSumByDate", DataViewFormat.PEER_DEPENDENT, "StatSum", "IssueCount",
                ScalarDataView.Operation.COLUMN_MAX, "reportChart");
        // Passes null where HistoricalSnapshotReport passes its numIssues key; otherwise the chart
        // matches it, with five formats led by COLUMN_CHART, a list holding only TITLE, and
        // STANDARD or CUMULATIVE values.
        chartView = new ChartDataView("reportChart", new I18nKey("com.syverix.dataplane.builtin.reports.dataView.chart"), "queryKey.issueValuesSnapshotsSumByDate",
                DataViewFormat.COLUMN_CHART, Arrays.asList(
                        new DataViewFormat[] {DataViewFormat.COLUMN_CHART, DataViewFormat.NON_STACKED_COLUMN_CHART, DataViewFormat.RELATIVE_COLUMN_CHART, DataViewFormat.LINE_CHART,
                                DataViewFormat.AREA_CHART}), new I18nKey("com.syverix.dataplane.common.date"), null, new ArrayList<ChartElement>(Arrays
                                        .asList(new ChartElement[] {ChartElement.TITLE})), Arrays.asList(new DataViewValuesType[] {DataViewValuesType.STANDARD,
                                                DataViewValuesType.CUMULATIVE}), DataViewValuesType.STANDARD);
        // Both tables share the id "reportTable" and this query, and differ only in TABLE versus
        // HTML_TABLE format.
        tableView = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.dataView.table"), "queryKey.issueValuesSnapshotsSumByDate",
                DataViewFormat.TABLE);
        htmlTableView = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.dataView.table"), "queryKey.issueValuesSnapshotsSumByDate",
                DataViewFormat.HTML_TABLE);
        // The layouts are built last because each one copies the current data view references into
        // a new list; the statistics lead in fullLayout and tableLayout, and chartView leads in
        // the chart-first layouts.
        fullLayout = new ChartTemplate(BuiltInSoyTemplates.chartStatReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {averageStat, minStat, maxStat, chartView,
                htmlTableView})));
        chartFirstLayout = new ChartFirstLayout(BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {chartView, averageStat, minStat, maxStat,
                htmlTableView})));
        chartFirstAltLayout = new ChartFirstAltLayout(BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {chartView, averageStat, minStat,
                maxStat, htmlTableView})));
        tableLayout = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartStatReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {averageStat, minStat, maxStat, chartView,
                htmlTableView})));
        // Both table-only layouts wrap the one tableView instance.
        tableOnlyLayout = new SingleValueDataView(tableView);
        tableOnlyAltLayout = new ExportDataView(tableView);
    }
}
