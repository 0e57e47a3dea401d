/*
 * Defines a built-in report that counts issues with an inverse historical flow query. It presents
 * the counts as a chart, an HTML table, average, minimum and maximum figures, a summary value and
 * exports. Every query, view and section is a static field, built once in declaration order and
 * shared by all instances, so the constructor can hand the finished sections and the single query
 * straight to super. Data views find their query by the key queryKey.historicalFlow, and the stats
 * find the count column by its alias issues, so those strings must change together with what they
 * name. getAdditionalDescription adds a description of the status filter.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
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

public class HistoricalFlowReport extends ReportConfigs
{

	/**
	 * The base view comes from BuiltinQueryViews, followed by issuesCount. issuesCount holds a
	 * PT.id column that carries a nested count(UT.issueid) column aliased issues of type
	 * ISSUE_COUNT, and CountGrouping with ViewType.CURRENT apply to that view. The alias issues is
	 * the column every stat view below reads.
	 */
	private static final QueryView[] historicalViews = new QueryView[] {BuiltinQueryViews.inverseHistoricalBaseView,
	                                                              new QueryView("issuesCount", new I18nKey(
		                                                              "com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
	                                                                            new QueryColumn[] {
		                                                                            new QueryColumn("PT.id", "issueid",
		                                                                                            CommonI18nKeys.issueIdKey,
		                                                                                            DataColumnType.LONG,
		                                                                                            new QueryColumn(
			                                                                                            "count(UT.issueid)",
			                                                                                            "issues",
			                                                                                            new I18nKey(
				                                                                                            "com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
			                                                                                            DataColumnType.ISSUE_COUNT),
		                                                                                            QueryColumnFlag.DEFAULT)},
	                                                                            new CountGrouping(), ViewType.CURRENT,
	                                                                            QueryView.Flag.REQUIRED_HIDDEN)};

	/**
	 * The groupings are all current groupings followed by the detached historical ones, joined by
	 * ArrayUtils.addAll and cast back from its declared Object[] return type. The string argument
	 * carries an includeStatus marker over AST.status; the constructor enables
	 * INCLUDE_STATUS_OPTION, and getAdditionalDescription describes the status filter. No
	 * custom-field views are offered, but custom-field groupings of both CURRENT and HISTORICAL
	 * kinds are.
	 */
	private static final QueryTemplate historicalFlowQuery = new QueryTemplate(
		"queryKey.historicalFlow",
		QueryType.INVERSE_HISTORICAL_FLOW,
		historicalViews,
		(QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.detachedHistoricalGroupings)
		,
		null,
		"$Q:includeStatus:AST.status ",
		DefaultFilters.getFilters(),
		null,
		new QueryTemplateCustomFieldViewConstant[] {},
		new QueryTemplateCustomFieldGroupingConstant[] {QueryTemplateCustomFieldGroupingConstant.CURRENT,
		                                                QueryTemplateCustomFieldGroupingConstant.HISTORICAL});

	/**
	 * Sums the issues column over all rows; for rows holding 3, 5 and 10 issues it gives 18.
	 */
	private static final ScalarDataView totalStat = new ScalarDataView("statTotal", new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.totalIssues.name"), new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.totalIssues.title"), "queryKey.historicalFlow", "issues",
	                                                                   "issues", ScalarDataView.Operation.COLUMN_SUM);

	/**
	 * Averages the issues column; the same rows of 3, 5 and 10 give 18 / 3 = 6. The PEER_DEPENDENT
	 * format and the peer name reportChart tie it to chartReport, so renaming that view means
	 * changing this string and the ones in minStat and maxStat.
	 */
	private static final ScalarDataView averageStat = new ScalarDataView("statAverage", new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.averageIssues.name"), new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.averageIssues.title"), "queryKey.historicalFlow",
	                                                                     DataViewFormat.PEER_DEPENDENT, "issues",
	                                                                     "issues",
	                                                                     ScalarDataView.Operation.COLUMN_AVERAGE,
	                                                                     "reportChart");

	/**
	 * Smallest value in the issues column, 3 for the rows above; it uses the same reportChart peer
	 * link as averageStat.
	 */
	private static final ScalarDataView minStat = new ScalarDataView("statMin", new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.minIssues.name"), new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.minIssues.title"), "queryKey.historicalFlow",
	                                                       DataViewFormat.PEER_DEPENDENT, "issues", "issues",
	                                                       ScalarDataView.Operation.COLUMN_MIN, "reportChart");

	/**
	 * Largest value in the issues column, 10 for the same rows, again linked to reportChart.
	 */
	private static final ScalarDataView maxStat = new ScalarDataView("statMax", new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.maxIssues.name"), new I18nKey(
		"com.syverix.dataplane.builtin.reports.stat.maxIssues.title"), "queryKey.historicalFlow",
	                                                      DataViewFormat.PEER_DEPENDENT, "issues", "issues",
	                                                      ScalarDataView.Operation.COLUMN_MAX, "reportChart");

	/**
	 * The chart is limited to five formats: stacked, non-stacked and relative columns, plus line
	 * and area. It starts as COLUMN_CHART with standard values, and cumulative values are the
	 * other choice. Its name reportChart is the peer named by the three stat views above.
	 */
	private static final ChartDataView chartReport = new ChartDataView("reportChart", new I18nKey(
		"com.syverix.dataplane.builtin.reports.HistoricalFlowReport.name"), "queryKey.historicalFlow",
	                                                                   DataViewFormat.COLUMN_CHART,
	                                                                   Arrays.asList(DataViewFormat.COLUMN_CHART,
	                                                                                 DataViewFormat.NON_STACKED_COLUMN_CHART,
	                                                                                 DataViewFormat.RELATIVE_COLUMN_CHART,
	                                                                                 DataViewFormat.LINE_CHART,
	                                                                                 DataViewFormat.AREA_CHART),
	                                                                   new I18nKey(
		                                                                   "com.syverix.dataplane.common.date"),
	                                                                   new I18nKey(
		                                                                   "com.syverix.dataplane.builtin.reports.HistoricalFlowReport.numIssues"),
	                                                                   new ArrayList<>(
		                                                                   Arrays.asList(ChartElement.TITLE)),
	                                                                   Arrays.asList(DataViewValuesType.STANDARD,
	                                                                                 DataViewValuesType.CUMULATIVE),
	                                                                   DataViewValuesType.STANDARD);

	/**
	 * Plain table used only to build tableSummary and tableExport. It shares the name reportTable
	 * with htmlTableReport.
	 */
	private static final TableDataViewBuilder tableReport = new TableDataViewBuilder("reportTable", new I18nKey(
		"com.syverix.dataplane.builtin.reports.HistoricalFlowReport.name"), "queryKey.historicalFlow",
	                                                                                 DataViewFormat.TABLE);

	/**
	 * HTML table placed last in every section.
	 */
	private static final TableDataViewBuilder htmlTableReport = new TableDataViewBuilder("reportTable", new I18nKey(
		"com.syverix.dataplane.builtin.reports.HistoricalFlowReport.name"), "queryKey.historicalFlow",
	                                                                                     DataViewFormat.HTML_TABLE);

	/**
	 * The sections must be declared after the stats, chart and tables they list, because static
	 * initializers run in textual order and forward references by simple name would not compile.
	 * All four list the same views in the same order: three stats, then chart, then table. They
	 * differ only in template: the full report view, two gadget layouts and the PDF view.
	 */
	private static final ChartTemplate chartSection = new ChartTemplate(BuiltInSoyTemplates.chartStatReportView,
	                                                             new ArrayList<DataView>(Arrays.asList(averageStat,
	                                                                                            minStat, maxStat,
	                                                                                            chartReport,
	                                                                                            htmlTableReport)));

	private static final ChartFirstLayout tableSection = new ChartFirstLayout(BuiltInSoyTemplates.chartStatGadgetView,
	                                                                   new ArrayList<DataView>(Arrays.asList(averageStat,
	                                                                                                  minStat, maxStat,
	                                                                                                  chartReport,
	                                                                                                  htmlTableReport)));

	private static final ChartFirstAltLayout summarySection = new ChartFirstAltLayout(BuiltInSoyTemplates.chartStatGadgetView,
	                                                                           new ArrayList<DataView>(Arrays.asList(averageStat,
	                                                                                                          minStat,
	                                                                                                          maxStat,
	                                                                                                          chartReport,
	                                                                                                          htmlTableReport)));

	private static final ExcelTemplateBinding exportSection = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartStatReportView,
	                                                                            new ArrayList<DataView>(Arrays.asList(
		                                                                                                          averageStat,
		                                                                                                          minStat,
		                                                                                                          maxStat,
		                                                                                                          chartReport,
		                                                                                                          htmlTableReport)));

	/**
	 * Summary and export wrap the plain table, not the HTML one.
	 */
	private static final SingleValueDataView tableSummary = new SingleValueDataView(tableReport);

	private static final ExportDataView tableExport = new ExportDataView(tableReport);


	/**
	 * Passes the prebuilt static sections straight to super, unlike AbstractDataplaneReport, whose
	 * instance-field sections must be set later through setFormats. The report is tagged advanced
	 * and lifecycle, and null colors are passed. No ColumnPairs are given, since
	 * historicalFlowQuery is the only registered query.
	 */
	public HistoricalFlowReport()
	{
		super("reportKey.historicalFlowReport",
		      new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalFlowReport.name"),
		      new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalFlowReport.summary"),
		      new I18nKey(
			      "com.syverix.dataplane.builtin.reports.HistoricalFlowReport.description"),
		      new I18nKey("com.syverix.dataplane.builtin.reports.HistoricalFlowReport.usage"),
		      new I18nKey(
			      "com.syverix.dataplane.builtin.reports.HistoricalFlowReport.shortDescription"),
		      new AppWebResource("com.syverix.dataplane:builtInReports",
		                         "HistoricalFlowReport/reportThumbnail.png"), VendorInfo.defaultVendor,
		      Arrays.asList("advanced", "lifecycle"),
		      Arrays.<ReportView>asList(chartSection, tableSection, summarySection, tableSummary, tableExport,
		                                exportSection), Arrays.asList(historicalFlowQuery),
		      BuiltInSoyTemplates.defaultChartOptionConfig, null, null,
		      new ReportConfigOptionType[] {ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION,
		                                    ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
		                                    ReportConfigOptionType.TIME_PERIOD_OPTION,
		                                    ReportConfigOptionType.CHART_OPTION,
		                                    ReportConfigOptionType.JQL_OPTION,
		                                    ReportConfigOptionType.CUSTOM_OPTION,
		                                    ReportConfigOptionType.INCLUDE_STATUS_OPTION,
		                                    ReportConfigOptionType.LINK_OPTION,
		                                    ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
		                                    ReportConfigOptionType.CHART_TYPE_OPTION,
		                                    ReportConfigOptionType.SHOW_IN_CHART_OPTION,
		                                    ReportConfigOptionType.DESCRIPTIONS_OPTION,
		                                    ReportConfigOptionType.SHOW_DATA_OPTION,
		                                    ReportConfigOptionType.SCRIPT_OPTION,
		                                    ReportConfigOptionType.SCRIPT_LIST_OPTION},
		      new ColumnPair[0],
		      new ViewType[] {ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL}, null, true);
	}

	/**
	 * Delegates to describeStatusFilter with the render state and descriptor; the customizer
	 * argument plays no part in the returned text.
	 */
	@Override
	public String getAdditionalDescription(ReportRenderState reportRenderState, ReportDescriptor descriptor, CustomizerContext customizer)
	{
		return ReportConfigOptionStatusFilterSpec.describeStatusFilter(reportRenderState,
		                                                               descriptor);
	}

}
