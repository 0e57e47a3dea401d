/*
 * Declares a built-in report of logged work, held in static fields that every instance shares. One
 * historical query, keyed queryKey.workLoggedByDate, combines the worklog base views with a hidden
 * distinct-issue count and groups by base, optional and additional groupings. Every chart, stat
 * and table view below names that query key. These data views are put together into templates and
 * layouts, and the constructor passes them to ReportConfigs along with the query, the allowed
 * config option types and the view types. getAdditionalDescription adds a localized data-source
 * note when the report is rendered.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.filters.QueryFilterNode;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class WorkLoggedByDateReport extends ReportConfigs
{
	/**
	 * Always-present groupings; the query's grouping array is this list, then optionalGroupings,
	 * then additionalGroupings.
	 */
	private static QueryGrouping[] baseGroupings = {ReportField.projectGrouping,ReportField.reporterGrouping,ReportField.resolutionGrouping,
		ReportField.issueTypeGrouping,ReportField.securityLevelGrouping,ReportField.projectCategoryGrouping};
	/**
	 * Evaluated once when the class loads: the creator grouping is included only if
	 * ProjectIssueColumns.supportsPivot() returns true at that moment, and otherwise an empty
	 * array leaves the concatenation unchanged.
	 */
	private static QueryGrouping[] optionalGroupings = ProjectIssueColumns.supportsPivot() ? new QueryGrouping[] { ReportField.creatorGrouping } : new QueryGrouping[0];
	/**
	 * Visible to subclasses and the package, and appended after the base and optional groupings.
	 */
	protected static final QueryGrouping[] additionalGroupings = {ReportField.worklogAuthorGrouping,ReportField.issueGrouping};

	/**
	 * DISTINCT counts an issue id once per group even if it appears in several rows, and the
	 * column alias num_issues is the one every ScalarDataView below passes.
	 */
	protected static final QueryView issueCountView = new QueryView("worklogIssueCount", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
			new QueryColumn[] { new QueryColumn("count(DISTINCT JI.id)", "num_issues",
					new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), DataColumnType.ISSUE_COUNT) },
			new CountGrouping(), ViewType.CURRENT, QueryView.Flag.REQUIRED_HIDDEN);

	/**
	 * The query template receives the views in this order.
	 */
	protected static final QueryView[] views = { BuiltinQueryViews.historicalWorklogBaseView, BuiltinQueryViews.worklogBaseIssueView, issueCountView };

	/**
	 * The grouping array comes from two ArrayUtils.addAll calls, base then optional then
	 * additional, which gives 6+0+2=8 groupings without the creator grouping and 9 with it; the
	 * cast is needed because commons-lang addAll is declared to return Object[].
	 */
	private static final QueryTemplate workLoggedByDateQuery = new QueryTemplate("queryKey.workLoggedByDate", QueryType.HISTORICAL, views, (QueryGrouping[]) ArrayUtils.addAll(
			ArrayUtils.addAll(baseGroupings,optionalGroupings), additionalGroupings), null, null, new String[]{},
			new QueryFilterNode[] { new WorklogFilterNode() }, null,
			new QueryTemplateCustomFieldViewConstant[] { QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_FLOAT_VIEWS },
			new QueryTemplateCustomFieldGroupingConstant[] { QueryTemplateCustomFieldGroupingConstant.CURRENT, QueryTemplateCustomFieldGroupingConstant.WORKLOG_ATTRIBUTE }, TemplateFlag.PERFORMS_JQL_TRANSFORMATION);
	/**
	 * Defaults to a column chart and can switch among the five listed formats, with standard
	 * values by default and cumulative values as the alternative; its id reportChart is the one
	 * the peer-dependent stats name.
	 */
	private static final ChartDataView chartView = new ChartDataView("reportChart", new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.name"),
			"queryKey.workLoggedByDate", DataViewFormat.COLUMN_CHART, Arrays.asList(DataViewFormat.COLUMN_CHART, DataViewFormat.NON_STACKED_COLUMN_CHART,
					DataViewFormat.RELATIVE_COLUMN_CHART, DataViewFormat.LINE_CHART, DataViewFormat.AREA_CHART), new I18nKey("com.syverix.dataplane.common.date"),
					new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.hours"), new ArrayList<ChartElement>(Arrays.asList(ChartElement.TITLE)), Arrays.asList(
							DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE), DataViewValuesType.STANDARD);
	/**
	 * Sums timeworkedhours; unlike the three stats below it, it gets no format and no peer view
	 * id.
	 */
	private static final ScalarDataView totalHoursStat = new ScalarDataView("statTotal", new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalHours.name"), new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.totalHours.title"), "queryKey.workLoggedByDate", "timeworkedhours", "num_issues", ScalarDataView.Operation.COLUMN_SUM);
	/**
	 * Average, min and max use the PEER_DEPENDENT format and name reportChart, which ties them to
	 * the chart view; each reduces timeworkedhours with its own operation.
	 */
	private static final ScalarDataView averageHoursStat = new ScalarDataView("statAverage", new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageHours.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageHours.title"), "queryKey.workLoggedByDate", DataViewFormat.PEER_DEPENDENT, "timeworkedhours", "num_issues",
			ScalarDataView.Operation.COLUMN_AVERAGE, "reportChart");
	private static final ScalarDataView minHoursStat = new ScalarDataView("statMin", new I18nKey("com.syverix.dataplane.builtin.reports.stat.minHours.name"), new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.minHours.title"), "queryKey.workLoggedByDate", DataViewFormat.PEER_DEPENDENT, "timeworkedhours", "num_issues", ScalarDataView.Operation.COLUMN_MIN,
					"reportChart");
	private static final ScalarDataView maxHoursStat = new ScalarDataView("statMax", new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxHours.name"), new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.maxHours.title"), "queryKey.workLoggedByDate", DataViewFormat.PEER_DEPENDENT, "timeworkedhours", "num_issues", ScalarDataView.Operation.COLUMN_MAX,
					"reportChart");

	/**
	 * The two builders share the id reportTable and the query and differ only in format: this
	 * TABLE one backs the single-value and export views, and the HTML_TABLE one is placed in the
	 * templates and layouts.
	 */
	private static final TableDataViewBuilder reportTableView = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.name"),
			"queryKey.workLoggedByDate", DataViewFormat.TABLE);
	private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder("reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.name"),
			"queryKey.workLoggedByDate", DataViewFormat.HTML_TABLE);

	/**
	 * The chart template and the Excel binding list the HTML table first, while both chart-first
	 * layouts put the chart and stats first and the table last; the Excel binding uses the PDF
	 * chart-stat template.
	 */
	private static final ChartTemplate chartTemplate = new ChartTemplate(BuiltInSoyTemplates.chartStatReportView, new ArrayList<DataView>(Arrays.asList(htmlTableView, chartView, totalHoursStat,
			averageHoursStat, minHoursStat, maxHoursStat)));
	private static final ExcelTemplateBinding excelTemplateBinding = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartStatReportView, new ArrayList<DataView>(Arrays.asList(htmlTableView, chartView,
			totalHoursStat, averageHoursStat, minHoursStat, maxHoursStat)));
	private static final ChartFirstLayout chartFirstLayout = new ChartFirstLayout(BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(chartView, totalHoursStat,
			averageHoursStat, minHoursStat, maxHoursStat, htmlTableView)));
	private static final ChartFirstAltLayout chartFirstAltLayout = new ChartFirstAltLayout(BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(chartView, totalHoursStat,
			averageHoursStat, minHoursStat, maxHoursStat, htmlTableView)));
	/**
	 * Both of these wrap the plain TABLE builder, not the HTML one.
	 */
	private static final SingleValueDataView singleValueView = new SingleValueDataView(reportTableView);
	private static final ExportDataView exportView = new ExportDataView(reportTableView);

	public WorkLoggedByDateReport()
	{
		// Supplies this report's own key and i18n keys and the advanced flag, with no key or
		// string overrides.
		this("reportKey.workLoggedByDateReport", new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.name"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.summary"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.description"),
				new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.usage"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.shortDescription"),
				Arrays.asList("advanced"), null, null);
	}

	public WorkLoggedByDateReport(String keyName, I18nKey nameKey, I18nKey summaryKey, I18nKey descriptionKey,
			I18nKey usageKey, I18nKey shortDescriptionKey, List<String> flags, Map<String, I18nKey> keyOverrides,
			Map<String, String> stringOverrides)
	{
		// Only keys, flags and overrides vary between callers; the thumbnail, vendor, six
		// templates and views, single query, chart option config, fourteen allowed option types,
		// empty column pairs, and worklog, calculated and current view types are fixed here.
		super(keyName, nameKey, summaryKey, descriptionKey, usageKey, shortDescriptionKey,
				new AppWebResource("com.syverix.dataplane:builtInReports", "WorkLoggedByDateReport/reportThumbnail.png"), VendorInfo.defaultVendor, flags,
				Arrays.asList(chartTemplate, singleValueView, exportView, excelTemplateBinding, chartFirstLayout, chartFirstAltLayout), Arrays.asList(workLoggedByDateQuery), BuiltInSoyTemplates.defaultChartOptionConfig,
				keyOverrides, stringOverrides, new ReportConfigOptionType[] { ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION, ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
						ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION, ReportConfigOptionType.CUSTOM_OPTION, ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
						ReportConfigOptionType.CHART_TYPE_OPTION, ReportConfigOptionType.SHOW_IN_CHART_OPTION, ReportConfigOptionType.DESCRIPTIONS_OPTION, ReportConfigOptionType.SHOW_DATA_OPTION, ReportConfigOptionType.SCRIPT_OPTION, ReportConfigOptionType.SCRIPT_LIST_OPTION }, new ColumnPair[] {},
				new ViewType[]{ViewType.WORKLOG,ViewType.CALCULATED,ViewType.CURRENT}, null, true);
	}

	@Override
	public String getAdditionalDescription(ReportRenderState renderState, ReportDescriptor descriptor)
	{
		// Looks up the localized data-source description for this report through the render state.
		return renderState.getText("com.syverix.dataplane.builtin.reports.WorkLoggedByDateReport.dataSourceDescription");
	}
}
