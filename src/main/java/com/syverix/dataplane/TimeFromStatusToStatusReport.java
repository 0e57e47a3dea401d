/*
 * Defines a historical report of how long issues take to get from a chosen from-status to a chosen
 * to-status, measured from the first time each issue entered each of them. Two hidden subquery
 * views pick, per issue id, the earliest state-entry time for each status. A third view turns the
 * gap between those two times into average, maximum and minimum hours plus a distinct issue count.
 * One query template ties these views to the current and historical groupings, and every chart,
 * table and stat view reaches it through the shared key queryKey.timeFromStatusToStatus. The
 * constructors hand all of this, with the option list, to ReportConfigs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.join.SubqueryQueryJoin;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Every view, layout and query below is static and built once when the class loads; instances
 * differ only in the key, texts, tags, labels and properties given to the constructor.
 */
public class TimeFromStatusToStatusReport extends ReportConfigs {

    /**
     * The array holds, in order, the base historical view, then two hidden views that each keep
     * min(AST.timeenterstate) per JI.id, one for the from-status and one for the to-status, then
     * the aggregate view over both times. Taking the minimum means a status entered several times
     * counts only from its first entry. The from-status join is explicitly INNER, so issues that
     * never entered the from-status drop out; the to-status join omits the join type, and only the
     * to-time is wrapped in NULLTODAY. Each duration is an epoch difference divided by 60 twice:
     * entering at 1000 and 10000 gives 9000 / 60 / 60 = 2.5 hours.
     */
    protected static final QueryView[] views = new QueryView[]{
            BuiltinQueryViews.historicalBaseView,
            new QueryView("viewKey.firstTimeEnteringFromStatus",
                    new I18nKey("com.syverix.dataplane.builtin.views.FirstTimeEnteringFromStatus"),
                    new QueryColumn[0],
                    new SubqueryQueryJoin(
                            new QueryColumn[]{
                                    new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG),
                                    new QueryColumn("min(AST.timeenterstate)", "FirstTimeEnteringFromStatus",
                                            new I18nKey("FirstTimeEnteringFromStatus"), DataColumnType.DATE_TIME)
                            },
                            "FROM [jiraissue] JI INNER JOIN [artstate] AST ON AST.issueid=JI.id",
                            "AST.status=$l:fromStatus",
                            new String[]{"JI.id"},
                            SubqueryQueryJoin.JoinType.INNER
                    ),
                    ViewType.HISTORICAL,
                    QueryView.Flag.REQUIRED_HIDDEN
            ),
            new QueryView("viewKey.firstTimeEnteringToStatus",
                    new I18nKey("com.syverix.dataplane.builtin.views.FirstTimeEnteringToStatus"),
                    new QueryColumn[0],
                    new SubqueryQueryJoin(
                            new QueryColumn[]{
                                    new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG),
                                    new QueryColumn("min(AST.timeenterstate)", "FirstTimeEnteringToStatus",
                                            new I18nKey("FirstTimeEnteringToStatus"), DataColumnType.DATE_TIME)
                            },
                            "FROM [jiraissue] JI INNER JOIN [artstate] AST ON AST.issueid=JI.id",
                            "AST.status=$l:toStatus",
                            new String[]{"JI.id"}
                    ),
                    ViewType.HISTORICAL,
                    QueryView.Flag.REQUIRED_HIDDEN
            ),
            new QueryView("timeFromStatusToStatus",
                    new I18nKey("com.syverix.dataplane.builtin.views.TimeFromStatusToStatus"),
                    new QueryColumn[]{
                            new QueryColumn("avg([DDFLOAT:[EPOCH:[NULLTODAY:firstTimeEnteringToStatus]] - [EPOCH:firstTimeEnteringFromStatus]]) / 60 / 60",
                                    "stat_ave",
                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.AverageTransitionTimeInHours"),
                                    DataColumnType.HOURS),
                            new QueryColumn("max([DDFLOAT:[EPOCH:[NULLTODAY:firstTimeEnteringToStatus]] - [EPOCH:firstTimeEnteringFromStatus]]) / 60 / 60",
                                    "stat_max",
                                    new I18nKey("com.syverix.dataplane.builtin.reports.column.MaxTransitionTimeInHours"),
                                    DataColumnType.HOURS),
                            new QueryColumn("min([DDFLOAT:[EPOCH:[NULLTODAY:firstTimeEnteringToStatus]] - [EPOCH:firstTimeEnteringFromStatus]]) / 60 / 60",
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
                                    new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG)
                            },
                            "FROM [jiraissue] JI ",
                            "1=1",
                            new String[]{}
                    )
                    ,
                    ViewType.HISTORICAL,
                    QueryView.Flag.REQUIRED_HIDDEN
            )
    };

    // Issues that never reached the to-status are kept only when the option is set
    private static final QueryTemplate historicalQuery = new QueryTemplate(
            "queryKey.timeFromStatusToStatus",
            QueryType.HISTORICAL,
            views,
            (QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.allHistoricalGroupings),
            null,
            "('1'=$S:includeIssuesWithoutToStatus OR FirstTimeEnteringToStatus IS NOT NULL) ",
            DefaultFilters.getFilters(),
            null,
            new QueryTemplateCustomFieldViewConstant[0],
            new QueryTemplateCustomFieldGroupingConstant[]{
                    QueryTemplateCustomFieldGroupingConstant.CURRENT,
                    QueryTemplateCustomFieldGroupingConstant.HISTORICAL
            });

    /**
     * The chart defaults to the max/min format with standard values, and offers the line chart and
     * cumulative values as alternatives. Its id reportChart is the peer that the three
     * PEER_DEPENDENT stats below name. Its query key reaches historicalQuery only through the
     * matching key string, so the two must be renamed together.
     */
    private static final ChartDataView chartView = new ChartDataView("reportChart",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.chartTitle"),
            "queryKey.timeFromStatusToStatus",
            DataViewFormat.MAX_MIN_CHART,
            Arrays.asList(DataViewFormat.MAX_MIN_CHART, DataViewFormat.LINE_CHART),
            new I18nKey("com.syverix.dataplane.common.date"),
            new I18nKey("com.syverix.dataplane.common.averageHours"),
            new ArrayList<>(Arrays.asList(ChartElement.TITLE)),
            Arrays.asList(DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE),
            DataViewValuesType.STANDARD);

    /**
     * Plain TABLE rendering of the same query, used only through the two table-only wrappers at
     * the end of the field list.
     */
    private static final TableDataViewBuilder tableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.name"),
            "queryKey.timeFromStatusToStatus",
            DataViewFormat.TABLE);

    /**
     * Shares the id reportTable with tableView but renders as HTML_TABLE; no layout list holds
     * both, so the id never appears twice within one layout.
     */
    private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.name"),
            "queryKey.timeFromStatusToStatus",
            DataViewFormat.HTML_TABLE);

    /**
     * Total issue count: COLUMN_SUM adds the num_issues value of every result row, so groups with
     * 4, 3 and 5 issues give 12.
     */
    private static final ScalarDataView totalIssuesStat = new ScalarDataView(
            "statTotal",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.title"),
            "queryKey.timeFromStatusToStatus",
            "num_issues",
            "num_issues",
            ScalarDataView.Operation.COLUMN_SUM);

    /**
     * Combines the per-row stat_ave values, with num_issues supplied as the companion column, in a
     * format that follows its peer reportChart. It passes false in the position where minStat
     * passes true.
     */
    private static final ScalarDataView averageStat = new ScalarDataView(
            "statAverage",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageTransitionTime.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageTransitionTime.title"),
            "queryKey.timeFromStatusToStatus",
            DataViewFormat.PEER_DEPENDENT,
            "stat_ave",
            "num_issues",
            ScalarDataView.Operation.COLUMN_AVERAGE_OF_AVERAGES,
            false,
            "reportChart");

    /**
     * Takes the smallest stat_min across rows, so rows of 1.5, 0.25 and 3 hours give 0.25; like
     * the other stats, its format follows reportChart.
     */
    private static final ScalarDataView minStat = new ScalarDataView(
            "statMin",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minTransitionTime.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.minTransitionTime.title"),
            "queryKey.timeFromStatusToStatus",
            DataViewFormat.PEER_DEPENDENT,
            "stat_min",
            "num_issues",
            ScalarDataView.Operation.COLUMN_MIN,
            true,
            "reportChart");

    /**
     * Takes the largest stat_max across rows; unlike averageStat and minStat, it is built through
     * the constructor that takes no boolean argument.
     */
    private static final ScalarDataView maxStat = new ScalarDataView(
            "statMax",
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxTransitionTime.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxTransitionTime.title"),
            "queryKey.timeFromStatusToStatus",
            DataViewFormat.PEER_DEPENDENT,
            "stat_max",
            "num_issues",
            ScalarDataView.Operation.COLUMN_MAX,
            "reportChart");

    /**
     * Full report set: the chart first, then the HTML table, then the four stats.
     */
    private static final ChartTemplate fullViewSet = new ChartTemplate(
            BuiltInSoyTemplates.chartStatReportView,
            new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalIssuesStat, averageStat, minStat, maxStat)));

    /**
     * The gadget layouts list the stats ahead of the HTML table; this layout and summaryLayout
     * hold the same views and template.
     */
    private static final ChartFirstLayout pivotLayout = new ChartFirstLayout(
            BuiltInSoyTemplates.chartStatGadgetView,
            new ArrayList<DataView>(Arrays.asList(chartView, totalIssuesStat, averageStat, minStat, maxStat, htmlTableView)));

    /**
     * Same views and template as pivotLayout, wrapped in the alternative chart-first layout class.
     */
    private static final ChartFirstAltLayout summaryLayout = new ChartFirstAltLayout(
            BuiltInSoyTemplates.chartStatGadgetView,
            new ArrayList<DataView>(Arrays.asList(chartView, totalIssuesStat, averageStat, minStat, maxStat, htmlTableView)));

    /**
     * Uses the PDF template with the same view order as fullViewSet.
     */
    private static final ExcelTemplateBinding htmlFullLayout = new ExcelTemplateBinding(
            BuiltInSoyTemplates.pdfChartStatReportView,
            new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalIssuesStat, averageStat, minStat, maxStat)));

    /**
     * Both table-only wrappers take tableView, the plain TABLE format, not the HTML variant.
     */
    private static final SingleValueDataView tableOnlyBinding = new SingleValueDataView(tableView);

    private static final ExportDataView tableOnlyLayout = new ExportDataView(tableView);

    public TimeFromStatusToStatusReport() {
        // Delegates to the full constructor with this report's key, i18n keys and the advanced and
        // lifecycle tags, passing null for labels and properties. The key ends in
        // IndirectToStatus, while TimeToNextStatusReport uses DirectToStatus.
        this(
                "reportKey.timeFromStatusIndirectToStatus",
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.name"),
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.summary"),
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.description"),
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.usage"),
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.shortDescription"),
                Arrays.asList("advanced", "lifecycle"),
                null,
                null);
    }

    /**
     * Lets a caller reuse this report's query, layouts and options under its own key, texts, tags,
     * labels and properties; everything else passed on is fixed.
     */
    public TimeFromStatusToStatusReport(String reportKey,
                                        I18nKey nameKey,
                                        I18nKey summaryKey,
                                        I18nKey descriptionKey,
                                        I18nKey usageKey,
                                        I18nKey shortDescriptionKey,
                                        List<String> tags,
                                        Map<String, I18nKey> labels,
                                        Map<String, String> properties) {
        // The single query and every layout come from the static fields. The checkbox
        // includeIssuesWithoutToStatus is unchecked by default and stores the value "1". That is
        // exactly what the template filter '1'=$S:includeIssuesWithoutToStatus compares against,
        // so renaming the option or changing that value means issues with no to-status entry are
        // never kept. The from-status and to-status options sit in the list just before the
        // checkbox.
        super(
                reportKey,
                nameKey,
                summaryKey,
                descriptionKey,
                usageKey,
                shortDescriptionKey,
                new AppWebResource("com.syverix.dataplane:builtInReports", "TimeFromStatusToStatusReport/reportThumbnail.png"),
                VendorInfo.defaultVendor,
                tags,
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
                labels, properties,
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
                        new CheckboxConfigOption(
                                "includeIssuesWithoutToStatus",
                                CommonI18nKeys.blankKey,
                                new OptionValueEntry("1",
                                        new I18nKey("com.syverix.dataplane.configoption.status.includeIssuesNotYetInToStatus")),
                                false),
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
     * Adds a line describing the chosen status transition, built by
     * ReportConfigOptionStatusFilterSpec from the render state and descriptor with this report's
     * own message key.
     */
    @Override
    public String getAdditionalDescription(ReportRenderState state, ReportDescriptor descriptor, CustomizerContext customizerContext) {
        return ReportConfigOptionStatusFilterSpec.describeStatusTransition(
                state,
                descriptor,
                new I18nKey("com.syverix.dataplane.builtin.reports.TimeFromStatusToStatusReport.additionalDescription"));
    }
}
