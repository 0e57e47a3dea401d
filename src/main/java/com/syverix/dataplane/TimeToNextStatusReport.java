/*
 * Defines a historical report of the time issues take to move directly from a chosen from-status
 * to a chosen to-status. A single hidden view pairs each state row in the from-status with the
 * state row whose id equals its id_delta_status, keeping the pair only when that second row is in
 * the to-status. It aggregates the seconds between the two entry times into average, maximum and
 * minimum hours and a distinct issue count. The query template, keyed queryKey.timeToNextStatus,
 * feeds the chart, tables and stats, which are arranged into the same six layouts as
 * TimeFromStatusToStatusReport.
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

/**
 * Unlike TimeFromStatusToStatusReport, this class has only a no-argument constructor, so its key,
 * texts, tags, labels and properties are fixed.
 */
public class TimeToNextStatusReport extends ReportConfigs {

    /**
     * The array holds the base historical view plus one aggregate view. The subquery emits one row
     * per AST/ASTN pair and has no grouping columns, so an issue that made the transition twice
     * yields two TimeDiff rows, while count(DISTINCT JI.id) counts it once. For example, gaps of
     * 3600 and 10800 seconds give avg 7200 / 60 / 60 = 2 hours, max 3, min 1 and num_issues 1.
     * Both joins are INNER, so issues without such a pair contribute no rows.
     */
    private static final QueryView[] views = new QueryView[]{
            BuiltinQueryViews.historicalBaseView,
            new QueryView("timeToNextStatus",
                    new I18nKey("com.syverix.dataplane.builtin.views.timeToNextStatus"),
                    new QueryColumn[]{
                            new QueryColumn("avg([SUB].timediff) / 60 / 60",
                                    "stat_ave",
                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.AverageTransitionTimeInHours"),
                                    DataColumnType.HOURS),
                            new QueryColumn("max([SUB].timediff) / 60 / 60",
                                    "stat_max",
                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.MaxTransitionTimeInHours"),
                                    DataColumnType.HOURS),
                            new QueryColumn("min([SUB].timediff) / 60 / 60",
                                    "stat_min",
                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.MinTransitionTimeInHours"),
                                    DataColumnType.HOURS),
                            new QueryColumn("count(DISTINCT JI.id)",
                                    "num_issues",
                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
                                    DataColumnType.ISSUE_COUNT)
                    },
                    new HistoricalSubqueryJoin("JI.created",
                            new QueryColumn[]{
                                    new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG),
                                    new QueryColumn("[DDFLOAT:[EPOCH:ASTN.timeenterstate] - [EPOCH:AST.timeenterstate]]",
                                            "TimeDiff",
                                            new I18nKey("com.syverix.dataplane.builtin.reports.column.TransitionTime"),
                                            DataColumnType.FLOAT)
                            },
                            "FROM [jiraissue] JI INNER JOIN [artstate] AST ON AST.issueid=JI.id INNER JOIN [artstate]" +
                                    " ASTN ON ASTN.id=AST.id_delta_status",
                            "AST.status=$l:fromStatus AND ASTN.status=$l:toStatus",
                            new String[]{}
                    ),
                    ViewType.HISTORICAL,
                    QueryView.Flag.REQUIRED_HIDDEN
            )
    };

    /**
     * Groupings are the current ones followed by the historical ones; the cast holds because
     * commons-lang addAll builds its result with the first array's component type. The filter
     * argument is null: with both joins INNER there is no missing-to-status case, and no checkbox
     * option exists to control one.
     */
    private static final QueryTemplate historicalQuery = new QueryTemplate(
            "queryKey.timeToNextStatus",
            QueryType.HISTORICAL,
            views,
            (QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.allHistoricalGroupings),
            null,
            null,
            DefaultFilters.getFilters(),
            null,
            new QueryTemplateCustomFieldViewConstant[0],
            new QueryTemplateCustomFieldGroupingConstant[]{
                    QueryTemplateCustomFieldGroupingConstant.CURRENT,
                    QueryTemplateCustomFieldGroupingConstant.HISTORICAL
            });

    /**
     * Reuses TimeFromStatusToStatusReport's chart title key. The id reportChart is the peer that
     * the three PEER_DEPENDENT stats name, and the query key must match historicalQuery's key
     * string.
     */
    private static final ChartDataView chartView = new ChartDataView("reportChart",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.chartTitle"),
            "queryKey.timeToNextStatus",
            DataViewFormat.MAX_MIN_CHART,
            Arrays.asList(DataViewFormat.MAX_MIN_CHART, DataViewFormat.LINE_CHART),
            new I18nKey("com.syverix.dataplane.common.date"),
            new I18nKey("com.syverix.dataplane.common.averageHours"),
            new ArrayList<>(Arrays.asList(ChartElement.TITLE)),
            Arrays.asList(DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE),
            DataViewValuesType.STANDARD);

    /**
     * The table name likewise reuses the other report's name key; only the query key differs.
     */
    private static final TableDataViewBuilder tableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.name"),
            "queryKey.timeToNextStatus",
            DataViewFormat.TABLE);

    /**
     * Same id as tableView but in HTML_TABLE format; only fullViewSet, pivotLayout, summaryLayout
     * and htmlFullLayout hold this view.
     */
    private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.name"),
            "queryKey.timeToNextStatus",
            DataViewFormat.HTML_TABLE);

    /**
     * Sums num_issues over all rows, so rows of 2 and 3 give 5.
     */
    private static final ScalarDataView totalIssuesStat = new ScalarDataView(
            "statTotal",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.title"),
            "queryKey.timeToNextStatus",
            "num_issues",
            "num_issues",
            ScalarDataView.Operation.COLUMN_SUM);

    /**
     * Combines the per-row stat_ave values, with num_issues as the companion column; its format
     * follows reportChart.
     */
    private static final ScalarDataView averageStat = new ScalarDataView(
            "statAverage",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageTransitionTime.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageTransitionTime.title"),
            "queryKey.timeToNextStatus",
            DataViewFormat.PEER_DEPENDENT,
            "stat_ave",
            "num_issues",
            ScalarDataView.Operation.COLUMN_AVERAGE_OF_AVERAGES,
            false,
            "reportChart");

    /**
     * Takes the smallest per-row minimum, and passes true where averageStat passes false.
     */
    private static final ScalarDataView minStat = new ScalarDataView(
            "statMin",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minTransitionTime.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minTransitionTime.title"),
            "queryKey.timeToNextStatus",
            DataViewFormat.PEER_DEPENDENT,
            "stat_min",
            "num_issues",
            ScalarDataView.Operation.COLUMN_MIN,
            true,
            "reportChart");

    /**
     * Takes the largest per-row maximum, built through the constructor without the boolean
     * argument.
     */
    private static final ScalarDataView maxStat = new ScalarDataView(
            "statMax",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxTransitionTime.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxTransitionTime.title"),
            "queryKey.timeToNextStatus",
            DataViewFormat.PEER_DEPENDENT,
            "stat_max",
            "num_issues",
            ScalarDataView.Operation.COLUMN_MAX,
            "reportChart");

    /**
     * The layout objects mirror TimeFromStatusToStatusReport: the full set and the PDF binding put
     * the HTML table right after the chart, while the two gadget layouts put it last.
     */
    private static final ChartTemplate fullViewSet = new ChartTemplate(
            BuiltInSoyTemplates.chartStatReportView,
            new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalIssuesStat, averageStat, minStat, maxStat)));

    private static final ChartFirstLayout pivotLayout = new ChartFirstLayout(
            BuiltInSoyTemplates.chartStatGadgetView,
            new ArrayList<DataView>(Arrays.asList(chartView, totalIssuesStat, averageStat, minStat, maxStat, htmlTableView)));

    private static final ChartFirstAltLayout summaryLayout = new ChartFirstAltLayout(
            BuiltInSoyTemplates.chartStatGadgetView,
            new ArrayList<DataView>(Arrays.asList(chartView, totalIssuesStat, averageStat, minStat, maxStat, htmlTableView)));

    private static final ExcelTemplateBinding htmlFullLayout = new ExcelTemplateBinding(
            BuiltInSoyTemplates.pdfChartStatReportView,
            new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalIssuesStat, averageStat, minStat, maxStat)));

    /**
     * Both table-only wrappers take the plain TABLE view.
     */
    private static final SingleValueDataView tableOnlyBinding = new SingleValueDataView(tableView);

    private static final ExportDataView tableOnlyLayout = new ExportDataView(tableView);

    public TimeToNextStatusReport() {
        // Calls ReportConfigs directly with a report key ending in DirectToStatus, this report's
        // own texts and thumbnail, and null labels and properties. The option list is the other
        // report's list without the includeIssuesWithoutToStatus checkbox, which matches the null
        // template filter.
        super(
            "reportKey.timeFromStatusDirectToStatus",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeToNextStatusReport.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeToNextStatusReport.summary"),
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeToNextStatusReport.description"),
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeToNextStatusReport.usage"),
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeToNextStatusReport.shortDescription"),
            new AppWebResource("com.syverix.dataplane:builtInReports", "TimeToNextStatusReport/reportThumbnail.png"),
            VendorInfo.defaultVendor,
            Arrays.asList("advanced", "lifecycle"),
            Arrays.asList(
                    fullViewSet,
                    pivotLayout,
                    summaryLayout,
                    tableOnlyBinding,
                    tableOnlyLayout,
                    htmlFullLayout
            ),
            Arrays.asList(historicalQuery),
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
                    ReportConfigOptionType.FROM_STATUS_OPTION,
                    ReportConfigOptionType.TO_STATUS_OPTION,
                    ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
                    ReportConfigOptionType.CHART_TYPE_OPTION,
                    ReportConfigOptionType.DESCRIPTIONS_OPTION,
                    ReportConfigOptionType.SCRIPT_OPTION,
                    ReportConfigOptionType.SHOW_IN_CHART_OPTION,
                    ReportConfigOptionType.SCRIPT_LIST_OPTION
            },
            new ColumnPair[0],
            new ViewType[]{
                    ViewType.CALCULATED,
                    ViewType.CURRENT,
                    ViewType.HISTORICAL
            },
            null,
            true);
    }

    /**
     * Describes the selected transition through describeStatusTransition, using this report's
     * additionalDescription key rather than the other report's.
     */
    @Override
    public String getAdditionalDescription(ReportRenderState state, ReportDescriptor descriptor, CustomizerContext customizerContext) {
        return ReportConfigOptionStatusFilterSpec.describeStatusTransition(
                state,
                descriptor,
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeToNextStatusReport.additionalDescription"));
    }
}
