/*
 * Defines a built-in report that counts issues in each grouping of a historical query. The query
 * template joins a shared historical base view with a hidden count column. Scalar statistics, a
 * chart and two tables all read that query's rows, and six layouts arrange those data views. Every
 * object is static and built once when the class is initialized, so every instance hands the same
 * shared objects to the ReportConfigs constructor. Java finishes static initialization before any
 * constructor runs, which is why the constructor can use fields assigned in a block written after
 * it.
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

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class HistoricalSnapshotReport extends ReportConfigs {
    /**
     * Exactly two slots, both filled at the top of the static initializer before the array is
     * handed to the query template; a slot left unset would be passed on as null.
     */
    private static final QueryView[] views = new QueryView[2];
    /**
     * The report's only query; every data view below passes the same key string
     * "queryKey.singleStatHistorical", so a change to this key must be repeated in each of them.
     */
    private static final QueryTemplate singleStatQuery;
    /**
     * Declared without a value and assigned only in the static initializer; Java requires each
     * final static to be assigned exactly once there or the class does not compile.
     */
    private static final ScalarDataView totalStat;
    private static final ScalarDataView averageStat;
    private static final ScalarDataView minStat;
    private static final ScalarDataView maxStat;
    private static final ChartDataView chartView;
    /**
     * Both table builders use the id "reportTable" and this report's query, and differ only in
     * format: tableView (TABLE) backs the two single-view layouts, while htmlTableView
     * (HTML_TABLE) ends each multi-view layout.
     */
    private static final TableDataViewBuilder tableView;
    private static final TableDataViewBuilder htmlTableView;
    private static final ChartTemplate fullLayout;
    private static final ChartFirstLayout chartFirstLayout;
    private static final ChartFirstAltLayout chartFirstAltLayout;
    private static final SingleValueDataView tableOnlyLayout;
    private static final ExcelTemplateBinding tableLayout;
    private static final ExportDataView tableOnlyAltLayout;

    /**
     * Registers the report under its key with its localized texts, thumbnail, the categories
     * "advanced" and "lifecycle", the six layouts, the single query, the accepted option types and
     * the view types CALCULATED, CURRENT and HISTORICAL; the layout list puts tableLayout last,
     * unlike the field order.
     */
    public HistoricalSnapshotReport() {
        super("reportKey.historicalSnapshotReport",
                new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalSnapshotReport.name"), new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalSnapshotReport.summary"),
                new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalSnapshotReport.description"),
                new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalSnapshotReport.usage"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.HistoricalSnapshotReport.shortDescription"), new AppWebResource("com.syverix.dataplane:builtInReports",
                "HistoricalSnapshotReport/reportThumbnail.png"), VendorInfo.defaultVendor, Arrays.asList("advanced", "lifecycle"),
                Arrays.asList(new ReportView[] {fullLayout, chartFirstLayout, chartFirstAltLayout, tableOnlyLayout, tableOnlyAltLayout, tableLayout}),
                Arrays.asList(new QueryTemplate[] {singleStatQuery}), BuiltInSoyTemplates.defaultChartOptionConfig, null, null, new ReportConfigOptionType[] {
                ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION, ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
                ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION, ReportConfigOptionType.CUSTOM_OPTION,
                ReportConfigOptionType.INCLUDE_STATUS_OPTION, ReportConfigOptionType.LINK_OPTION, ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
                ReportConfigOptionType.CHART_TYPE_OPTION, ReportConfigOptionType.SHOW_IN_CHART_OPTION, ReportConfigOptionType.DESCRIPTIONS_OPTION,
                ReportConfigOptionType.SHOW_DATA_OPTION, ReportConfigOptionType.SCRIPT_OPTION, ReportConfigOptionType.SCRIPT_LIST_OPTION}, new ColumnPair[0],
                new ViewType[] {ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL}, null, true);
    }

    /**
     * Returns only the status filter description for this render state and descriptor, with
     * nothing added before or after it.
     */
    @Override
    public String getAdditionalDescription(ReportRenderState renderState, ReportDescriptor descriptor, CustomizerContext customizerContext) {
        return ReportConfigOptionStatusFilterSpec.describeStatusFilter(renderState, descriptor);
    }

    static {
        // Slot 0 is the shared historical base view from BuiltinQueryViews; slot 1 adds the
        // per-group issue count.
        views[0] = BuiltinQueryViews.historicalBaseView;
        // count(JI.id) is exposed under the alias "issues", which every scalar statistic names as
        // its column, so renaming the alias means changing all four ScalarDataView calls as well.
        views[1] = new QueryView("issuesCount", new I18nKey(
                "com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), new QueryColumn[] {new QueryColumn("count(JI.id)", "issues",
                                new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), DataColumnType.ISSUE_COUNT)},
                new CountGrouping(), ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN);
        // ArrayUtils.addAll returns a new array with all current groupings followed by the
        // detached historical ones; the cast is needed because commons-lang declares Object[], and
        // it holds because the new array takes the first argument's component type.
        QueryGrouping[] ranges = (QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.detachedHistoricalGroupings);
        // The condition string admits rows where AST.status IS NULL alongside the includeStatus
        // placeholder; unlike the sum-by-date report, no view key list or sum column is passed,
        // and both the CURRENT and HISTORICAL grouping constants are given.
        singleStatQuery = new QueryTemplate("queryKey.singleStatHistorical", QueryType.INVERSE_HISTORICAL, views, ranges, null, "$Q:includeStatus:AST.status OR AST.status IS NULL",
                DefaultFilters.getFilters(), null, new QueryTemplateCustomFieldViewConstant[0], new QueryTemplateCustomFieldGroupingConstant[] {
                QueryTemplateCustomFieldGroupingConstant.CURRENT, QueryTemplateCustomFieldGroupingConstant.HISTORICAL});
        totalStat = new ScalarDataView("statTotal", new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.stat.totalIssues.title"), "queryKey.singleStatHistorical", "issues", "issues", ScalarDataView.Operation.COLUMN_SUM);
        // The other three statistics pass DataViewFormat.PEER_DEPENDENT and "reportChart", the id
        // given to chartView below; totalStat is the only one with COLUMN_SUM and without these
        // two arguments.
        averageStat = new ScalarDataView("statAverage", new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageIssues.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.stat.averageIssues.title"), "queryKey.singleStatHistorical", DataViewFormat.PEER_DEPENDENT, "issues", "issues",
                ScalarDataView.Operation.COLUMN_AVERAGE, "reportChart");
        minStat = new ScalarDataView("statMin", new I18nKey("com.syverix.dataplane.builtin.reports.stat.minIssues.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.stat.minIssues.title"), "queryKey.singleStatHistorical", DataViewFormat.PEER_DEPENDENT, "issues", "issues",
                ScalarDataView.Operation.COLUMN_MIN, "reportChart");
        maxStat = new ScalarDataView("statMax", new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxIssues.name"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.stat.maxIssues.title"), "queryKey.singleStatHistorical", DataViewFormat.PEER_DEPENDENT, "issues", "issues",
                ScalarDataView.Operation.COLUMN_MAX, "reportChart");
        // The chart reads the same query, passes COLUMN_CHART both as its format and as the first
        // of five listed formats, holds a mutable list with only TITLE, and lists STANDARD and
        // CUMULATIVE values with STANDARD passed last.
        chartView = new ChartDataView("reportChart", new I18nKey("com.syverix.dataplane.builtin.reports.dataView.chart"), "queryKey.singleStatHistorical", DataViewFormat.COLUMN_CHART,
                Arrays.asList(
                        new DataViewFormat[] {DataViewFormat.COLUMN_CHART, DataViewFormat.NON_STACKED_COLUMN_CHART, DataViewFormat.RELATIVE_COLUMN_CHART, DataViewFormat.LINE_CHART,
                                DataViewFormat.AREA_CHART}), new I18nKey("com.syverix.dataplane.common.date"), new I18nKey(
                "com.syverix.dataplane.builtin.reports.HistoricalSnapshotReport.numIssues"), new ArrayList<ChartElement>(
                Arrays.asList(new ChartElement[] {ChartElement.TITLE})), Arrays.asList(
                new DataViewValuesType[] {DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE}), DataViewValuesType.STANDARD);
        tableView = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.dataView.table"), "queryKey.singleStatHistorical", DataViewFormat.TABLE);
        htmlTableView = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.dataView.table"), "queryKey.singleStatHistorical", DataViewFormat.HTML_TABLE);
        // The data views must already be assigned here, because each layout copies the current
        // references into a new ArrayList and would hold nulls if built earlier; fullLayout and
        // tableLayout put the statistics first, while the two chart-first layouts put chartView
        // first.
        fullLayout = new ChartTemplate(BuiltInSoyTemplates.chartStatReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {totalStat, averageStat, minStat, maxStat, chartView, htmlTableView})));
        chartFirstLayout = new ChartFirstLayout(BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {chartView, totalStat, averageStat, minStat,
                maxStat, htmlTableView})));
        chartFirstAltLayout = new ChartFirstAltLayout(BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {chartView, totalStat, averageStat,
                minStat, maxStat, htmlTableView})));
        tableLayout = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartStatReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {totalStat, averageStat, minStat, maxStat, chartView,
                htmlTableView})));
        // The two table-only layouts each wrap the same tableView instance instead of taking a
        // list of views.
        tableOnlyLayout = new SingleValueDataView(tableView);
        tableOnlyAltLayout = new ExportDataView(tableView);
    }
}
