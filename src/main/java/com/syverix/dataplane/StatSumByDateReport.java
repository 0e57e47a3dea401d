/*
 * Defines a built-in historical report that sums a numeric StatSum value per date bucket and shows
 * it as charts, tables and summary statistics. Static fields build the pieces bottom-up. Columns
 * and views form the single query template keyed queryKey.statSumByDate. Data views refer to that
 * template by its key and to result columns by name, and layout bindings group those data views
 * for each output format. The constructors pass these shared instances, a fixed list of option
 * fields and the view order to ReportConfigs, and getAdditionalDescription adds a localized
 * sentence naming the configured column and date basis.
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

public class StatSumByDateReport extends ReportConfigs {

    /**
     * Counts distinct ids per group under the column name IssueCount. It is attached to the
     * historical join, and each statistic below names it as its second column.
     */
    private static final QueryColumn issueCountColumn = new QueryColumn("count(DISTINCT [SUB].id)",
            "IssueCount",
            new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
            DataColumnType.ISSUE_COUNT);

    /**
     * The first view is the shared historical base view. The second sums StatSum per group, with
     * coalesce turning null into 0, so values 3, null and 5 add up to 8. Its join ties StatSum to
     * the date groupings and report views and carries the issue count, and the view is historical
     * and flagged REQUIRED_HIDDEN.
     */
    private static final QueryView[] views = new QueryView[]{
            BuiltinQueryViews.historicalBaseView,
            new QueryView("statSumCount", new I18nKey("com.syverix.dataplane.builtin.views.statSum"), new QueryColumn[]{
                    new QueryColumn("sum(coalesce([SUB].StatSum,0))",
                            "StatSum",
                            new I18nKey("com.syverix.dataplane.builtin.views.statSum"),
                            DataColumnType.FLOAT)
            }, new UnconfiguredHistoricalJoin("StatSum",
                    ReportField.dateGroupings,
                    BuiltinQueryViews.reportViews,
                    new QueryColumn[]{issueCountColumn}), ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN)
    };

    /**
     * The report's only query, so it is also the primary query. Its groupings are all current ones
     * followed by all historical ones. The view and grouping constants listed here are what
     * hasView and hasGrouping test. Requiring ADDITIONAL_HISTORICAL_FLOAT_VIEWS, or the
     * ADDITIONAL_DATE_BASIS_GROUPINGS, CURRENT or HISTORICAL grouping, therefore succeeds for this
     * report, and any other constant fails.
     */
    private static final QueryTemplate statSumQuery = new QueryTemplate("queryKey.statSumByDate",
            QueryType.HISTORICAL,
            views,
            (QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.allHistoricalGroupings),
            null,
            null,
            DefaultFilters.getFilters(),
            "StatSum",
            new QueryTemplateCustomFieldViewConstant[]{QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_FLOAT_VIEWS},
            new QueryTemplateCustomFieldGroupingConstant[]{QueryTemplateCustomFieldGroupingConstant.ADDITIONAL_DATE_BASIS_GROUPINGS,
                    QueryTemplateCustomFieldGroupingConstant.CURRENT, QueryTemplateCustomFieldGroupingConstant.HISTORICAL});

    /**
     * Chart data view with id reportChart over the statSumByDate query. Column chart is the
     * default among five chart formats. It is labelled with the common date key, shows only the
     * title element, and uses standard values by default with cumulative as the alternative.
     */
    private static final ChartDataView chartView = new ChartDataView("reportChart",
            new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.name"),
            "queryKey.statSumByDate",
            DataViewFormat.COLUMN_CHART,
            Arrays.asList(DataViewFormat.COLUMN_CHART, DataViewFormat.NON_STACKED_COLUMN_CHART, DataViewFormat.RELATIVE_COLUMN_CHART, DataViewFormat.LINE_CHART, DataViewFormat.AREA_CHART),
            new I18nKey("com.syverix.dataplane.common.date"),
            null,
            new ArrayList<>(Arrays.asList(ChartElement.TITLE)), Arrays.asList(DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE),
            DataViewValuesType.STANDARD);

    /**
     * tableView and htmlTableView share the id reportTable and the query key and differ only in
     * output format. The HTML one goes into the layout bindings, and the plain one into the
     * single-value and export outputs.
     */
    private static final TableDataViewBuilder tableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.name"),
            "queryKey.statSumByDate",
            DataViewFormat.TABLE);

    private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.name"),
            "queryKey.statSumByDate",
            DataViewFormat.HTML_TABLE);

    //STATISTICS BELOW

    private static final ScalarDataView totalStat = new ScalarDataView("statTotal",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.total.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.total.title"),
            "queryKey.statSumByDate",
            "StatSum",
            "IssueCount",
            ScalarDataView.Operation.COLUMN_SUM);

    /**
     * Average, minimum and maximum work over the StatSum column with IssueCount, mark their format
     * as PEER_DEPENDENT and name reportChart, the chart view's id. totalStat above uses the
     * shorter constructor without these two arguments.
     */
    private static final ScalarDataView averageStat = new ScalarDataView("statAverage",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.average.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.average.title"),
            "queryKey.statSumByDate",
            DataViewFormat.PEER_DEPENDENT,
            "StatSum",
            "IssueCount",
            ScalarDataView.Operation.COLUMN_AVERAGE,
            "reportChart");

    private static final ScalarDataView minStat = new ScalarDataView("statMin",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minimum.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minimum.title"),
            "queryKey.statSumByDate",
            DataViewFormat.PEER_DEPENDENT,
            "StatSum",
            "IssueCount",
            ScalarDataView.Operation.COLUMN_MIN,
            "reportChart");

    private static final ScalarDataView maxStat = new ScalarDataView("statMax",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maximum.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maximum.title"),
            "queryKey.statSumByDate",
            DataViewFormat.PEER_DEPENDENT,
            "StatSum",
            "IssueCount",
            ScalarDataView.Operation.COLUMN_MAX,
            "reportChart");


    //CREATE TEMPLATE BINDINGS

    private static final ChartTemplate chartTemplate = new ChartTemplate(BuiltInSoyTemplates.chartStatReportView, new ArrayList<>(Arrays.asList
            (chartView, htmlTableView, totalStat, averageStat, minStat, maxStat)));

    /**
     * columnTemplate and areaTemplate use the same gadget template and data views, with the chart
     * first and the HTML table last, and differ only in layout class. chartTemplate and
     * summaryTemplate put the HTML table right after the chart instead.
     */
    private static final ChartFirstLayout columnTemplate = new ChartFirstLayout(BuiltInSoyTemplates.chartStatGadgetView,
            new ArrayList<>(Arrays.asList(chartView, totalStat, averageStat, minStat, maxStat, htmlTableView)));

    private static final ChartFirstAltLayout areaTemplate = new ChartFirstAltLayout(BuiltInSoyTemplates.chartStatGadgetView,
            new ArrayList<>(Arrays.asList(chartView, totalStat, averageStat, minStat, maxStat, htmlTableView)));

    private static final ExcelTemplateBinding summaryTemplate = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartStatReportView, new ArrayList<>(Arrays.asList
            (chartView, htmlTableView, totalStat, averageStat, minStat, maxStat)));

    /**
     * Both outputs wrap the plain table view, once as a single-value output and once as an export
     * output.
     */
    private static final SingleValueDataView tableOutput = new SingleValueDataView(tableView);

    private static final ExportDataView exportTableOutput = new ExportDataView(tableView);

    /**
     * Fills in the report's own key and text keys, and the single tag advanced.
     */
    public StatSumByDateReport() {
        this("reportKey.statSumByDateReport",
                new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.name"),
                new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.summary"),
                new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.description"),
                new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.usage"),
                new I18nKey("com.syverix.dataplane.builtin.reports.StatSumByDateReport.shortDescription"),
                Arrays.asList("advanced"));
    }

    /**
     * Lets a caller reuse the same queries, outputs and fields under a different key, texts and
     * tags.
     */
    public StatSumByDateReport(final String key,
                               final I18nKey nameKey,
                               final I18nKey summaryKey,
                               final I18nKey descriptionKey,
                               final I18nKey usageKey,
                               final I18nKey shortDescriptionKey,
                               final List<String> tags) {
        // Labels and properties are null, which the superclass turns into empty maps, and colors
        // stay null. Formats are listed chart, column, area, table, export, summary, and
        // findFormat returns the first match. With no additional fields or overrides, getFields
        // returns the sixteen fixed fields in this order. getViewOrder returns calculated,
        // current, historical, and the report starts enabled.
        super(key,
                nameKey,
                summaryKey,
                descriptionKey,
                usageKey,
                shortDescriptionKey,
                new AppWebResource("com.syverix.dataplane:builtInReports", "StatSumByDateReport/reportThumbnail.png"),
                VendorInfo.defaultVendor,
                tags,
                Arrays.<ReportView>asList(chartTemplate, columnTemplate, areaTemplate, tableOutput, exportTableOutput, summaryTemplate),
                Arrays.asList(statSumQuery),
                BuiltInSoyTemplates.defaultChartOptionConfig,
                null,
                null,
                new ReportConfigOptionType[]{
                        ReportConfigOptionType.CHART_DATA_OPTION,
                        ReportConfigOptionType.CHART_LAYOUT_OPTION,
                        ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
                        ReportConfigOptionType.TIME_PERIOD_OPTION,
                        ReportConfigOptionType.CHART_OPTION,
                        ReportConfigOptionType.JQL_OPTION,
                        ReportConfigOptionType.REPORTER_REPORT_KEY,
                        ReportConfigOptionType.HISTORICAL_GROUPING_OPTION,
                        ReportConfigOptionType.CREATED_REPORT_KEY,
                        ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
                        ReportConfigOptionType.CHART_TYPE_OPTION,
                        ReportConfigOptionType.SHOW_IN_CHART_OPTION,
                        ReportConfigOptionType.DESCRIPTIONS_OPTION,
                        ReportConfigOptionType.SHOW_DATA_OPTION,
                        ReportConfigOptionType.SCRIPT_OPTION,
                        ReportConfigOptionType.SCRIPT_LIST_OPTION
                },
                new ColumnPair[]{

                },
                new ViewType[]{ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL},
                null,
                true);
    }

    /**
     * Only the three-argument overload is overridden, so the two-argument one still returns null.
     * Returns an empty string unless both the configured column name key and the date basis key
     * are set. When both are set, each key is resolved to text, and the two texts fill the
     * additionalDescription message as its first and second arguments.
     */
    @Override
    public String getAdditionalDescription(final ReportRenderState reportRenderState, final ReportDescriptor desc, final CustomizerContext customizerContext) {
        if (desc.getConfiguredColumnNameKey() == null || desc.getConfiguredDateBasisKey() == null) {
            return "";
        } else {
            return reportRenderState.getI18nResolver()
                    .getText("com.syverix.dataplane.builtin.reports.StatSumByDateReport.additionalDescription",
                            new Serializable[]{reportRenderState.getI18nResolver()
                                    .getText(desc.getConfiguredColumnNameKey().getKey()), reportRenderState.getI18nResolver()
                                    .getText(desc.getConfiguredDateBasisKey().getKey()),});
        }
    }

}
