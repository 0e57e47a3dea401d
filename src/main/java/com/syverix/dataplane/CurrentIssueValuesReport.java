/*
 * Defines a built-in report that counts the issues currently matching each grouping and shows the
 * counts as summary figures, a chart and tables. One nonhistorical query template, keyed
 * "queryKey.singleStat", produces the num_issues column, and every data view refers back to it by
 * that key and column name. Four scalar views reduce that column by sum, average, minimum and
 * maximum, while the chart and table views render it row by row. The layout bindings arrange those
 * views in different orders and templates, and the constructors hand the bindings, the query and
 * the allowed config options to ReportConfigs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.ScalarDataView;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CurrentIssueValuesReport extends ReportConfigs {
	/**
	 * The base view is combined with the "numberOfIssues" view, whose single column computes
	 * count(JI.id) as num_issues and is flagged REQUIRED_HIDDEN. Every data view below reads
	 * num_issues by name, so renaming the column means changing each of them.
	 */
	private static final QueryView[] views = new QueryView[] {
		BuiltinQueryViews.nonhistoricalBaseView,

		new QueryView("numberOfIssues", 
				new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
				new QueryColumn[] {
			new QueryColumn(
					"count(JI.id)", // SQL expression
					"num_issues", // columnName
					new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), // title
					DataColumnType.ISSUE_COUNT // type
			) },
			new CountGrouping(),
			ViewType.CURRENT,
			QueryView.Flag.REQUIRED_HIDDEN)
	};

	/**
	 * The key "queryKey.singleStat" is the queryReference that every data view in this class uses,
	 * so the two must stay identical. The query offers every current grouping and only the CURRENT
	 * custom-field grouping constant, with an empty array of custom-field view constants.
	 */
	private static final QueryTemplate singleStatQuery = new QueryTemplate(
			"queryKey.singleStat", 
			QueryType.NONHISTORICAL, 
			views, 
			ReportField.allCurrentGroupings, 
			null, 
			null, 
			DefaultFilters.getFilters(),
			null, 
			new QueryTemplateCustomFieldViewConstant[] {},
			new QueryTemplateCustomFieldGroupingConstant[] { QueryTemplateCustomFieldGroupingConstant.CURRENT });
	/**
	 * Sums num_issues over all grouping rows, giving the total count. Unlike the other three
	 * stats, it passes no format and no peer key.
	 */
	private static final ScalarDataView statTotal = new ScalarDataView (
			"statTotal",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.title"),
			"queryKey.singleStat", // queryReference,
			"num_issues", // columnName,
			"num_issues",// totalColumnName,
			ScalarDataView.Operation.COLUMN_SUM);

	/**
	 * Averages num_issues over the grouping rows; with rows of 4, 6 and 11 the total is 21 and the
	 * average is 7. PEER_DEPENDENT format is paired with the trailing "reportChart", which is
	 * chartView's key.
	 */
	private static final ScalarDataView statAverage = new ScalarDataView (
			"statAverage",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageIssues.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageIssues.title"),
			"queryKey.singleStat", // queryReference,
			DataViewFormat.PEER_DEPENDENT, // format
			"num_issues", // columnName,
			"num_issues", // totalColumnName,
			ScalarDataView.Operation.COLUMN_AVERAGE,
			"reportChart");

	/**
	 * Smallest per-row count, which is 4 for rows of 4, 6 and 11; it uses the same peer key and
	 * format as the average.
	 */
	private static final ScalarDataView statMin = new ScalarDataView (
			"statMin",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.minIssues.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.minIssues.title"),
			"queryKey.singleStat", // queryReference,
			DataViewFormat.PEER_DEPENDENT, // format
			"num_issues", // columnName,
			"num_issues", // totalColumnName,
			ScalarDataView.Operation.COLUMN_MIN,
			"reportChart");

	/**
	 * Largest per-row count, which is 11 for the same rows.
	 */
	private static final ScalarDataView statMax = new ScalarDataView (
			"statMax",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxIssues.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.maxIssues.title"),
			"queryKey.singleStat", // queryReference,
			DataViewFormat.PEER_DEPENDENT, // format
			"num_issues", // columnName,
			"num_issues", // totalColumnName,
			ScalarDataView.Operation.COLUMN_MAX,
			"reportChart");

	/**
	 * Its key "reportChart" is the peer named by the average, min and max stats. A bar chart is
	 * the default, and the list gives the formats it may switch to. The null maximumSegments sets
	 * no segment cap, the series comes from num_issues, and the element list is copied into an
	 * ArrayList so it can be modified.
	 */
	private static final ChartDataView chartView = new ChartDataView(
			"reportChart", // key
			new I18nKey("com.syverix.dataplane.common.issues"),
			"queryKey.singleStat", // queryReference
			DataViewFormat.BAR_CHART,
			Arrays.asList(new DataViewFormat[]
			{ 
				DataViewFormat.BAR_CHART,  
				DataViewFormat.NON_STACKED_BAR_CHART,  
				DataViewFormat.RELATIVE_BAR_CHART,  
				DataViewFormat.VERTICAL_BAR_CHART,  
				DataViewFormat.VERTICAL_NON_STACKED_BAR_CHART,  
				DataViewFormat.VERTICAL_RELATIVE_BAR_CHART,  
				DataViewFormat.PIE_CHART,
				DataViewFormat.MULTI_PIE_CHART}),
			false, // isMulti
			null, // maximumSegments
			new I18nKey("com.syverix.dataplane.common.issues"), // y-axis label
			"num_issues", // seriesColumnName
			new ArrayList<ChartElement>(Arrays.asList(new ChartElement[] { ChartElement.TITLE, ChartElement.DOMAIN_AXIS_TICK_MARKS })));

	/**
	 * Plain-table builder that is wrapped by tableBinding and htmlTableBinding.
	 */
	private static final TableDataViewBuilder tableView = new TableDataViewBuilder(
			"reportTable", // key
			new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.name"), // title
			"queryKey.singleStat", // queryReference
			DataViewFormat.TABLE);

	/**
	 * Shares the key, title and query with tableView and differs only in the HTML_TABLE format.
	 * This instance is the one embedded in the chart layouts.
	 */
	private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder(
			"reportTable", // key
			new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.name"), // title
			"queryKey.singleStat", // queryReference
			DataViewFormat.HTML_TABLE);

	/**
	 * The stats come before the chart in this list, whereas the two gadget layouts put the chart
	 * first.
	 */
	private static final ChartTemplate chartBinding = new
			ChartTemplate(BuiltInSoyTemplates.chartStatReportView,
			new ArrayList<DataView>(Arrays.asList (new DataView[] { 
					statTotal, statAverage, statMin, statMax, chartView, 
					htmlTableView })));

	/**
	 * Holds the same views as relativeChartBinding in the same order; only the layout class
	 * differs.
	 */
	private static final ChartFirstLayout stackedChartBinding = new
			ChartFirstLayout(
			BuiltInSoyTemplates.chartStatGadgetView,
			new ArrayList<DataView>(Arrays.asList (new DataView[] { 
					chartView, 
					statTotal, statAverage, statMin, statMax,
					htmlTableView })));

	private static final ChartFirstAltLayout relativeChartBinding = new
			ChartFirstAltLayout(
			BuiltInSoyTemplates.chartStatGadgetView,
			new ArrayList<DataView>(Arrays.asList (new DataView[] { 
					chartView, 
					statTotal, statAverage, statMin, statMax,
					htmlTableView })));

	/**
	 * Uses the PDF chart-stat template with the stats-first order of chartBinding.
	 */
	private static final ExcelTemplateBinding pieChartBinding = new
			ExcelTemplateBinding(
			BuiltInSoyTemplates.pdfChartStatReportView,
			new ArrayList<DataView>(Arrays.asList (new DataView[] { statTotal, statAverage, statMin, statMax, chartView, htmlTableView })));

	/**
	 * Wraps tableView, the TABLE-format builder, and not htmlTableView.
	 */
	private static final SingleValueDataView tableBinding = new SingleValueDataView (tableView);

	private static final ExportDataView htmlTableBinding = new ExportDataView (tableView);

	/**
	 * The views list passes the six bindings in a fixed order. The thumbnail is a resource of the
	 * builtInReports module, and the ColumnPair array is empty. The recommended views are
	 * CALCULATED and CURRENT, and the final true marks the report as built-in.
	 */
	public CurrentIssueValuesReport(String key, I18nKey name, I18nKey summary, I18nKey description, I18nKey usage, I18nKey shortDescription, List<String> tags, Map<String, String> viewConfig) {
		super(
				key, // key,
				name,
				summary, 
				description, 
				usage, 
				shortDescription, 
				new AppWebResource("com.syverix.dataplane:builtInReports", "CurrentIssueValues/reportThumbnail.png"), // thumbnail
				VendorInfo.defaultVendor, // vendor,
				tags, 
				Arrays.asList(new ReportView[] { chartBinding, tableBinding, htmlTableBinding, pieChartBinding, stackedChartBinding, relativeChartBinding}), // views, 
				Arrays.asList( new QueryTemplate[] { singleStatQuery }), 
				BuiltInSoyTemplates.defaultChartOptionConfig, 
				null,  // customConfig, 
				viewConfig,
				new ReportConfigOptionType[] { 
						ReportConfigOptionType.JQL_OPTION,
						ReportConfigOptionType.CUSTOM_OPTION, 
						ReportConfigOptionType.LINK_OPTION, 
						ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
						ReportConfigOptionType.CHART_TYPE_OPTION,
						ReportConfigOptionType.SHOW_IN_CHART_OPTION,
						ReportConfigOptionType.MAX_CATEGORIES_OPTION,
						ReportConfigOptionType.DESCRIPTIONS_OPTION,
						ReportConfigOptionType.SCRIPT_OPTION, 
						ReportConfigOptionType.SCRIPT_LIST_OPTION }, 
				new ColumnPair[] {},
				new ViewType[] { ViewType.CALCULATED, ViewType.CURRENT }, // recommendedViews
				null, // contentFilterOptions
				true); // builtIn
	}

	/**
	 * Supplies the report key and its i18n keys, tags the report "advanced" and leaves viewConfig
	 * null.
	 */
	public CurrentIssueValuesReport() {
		this(
				"reportKey.currentIssueValuesReport",
				new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.summary"),
				new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.description"),
				new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.usage"),
				new I18nKey("com.syverix.dataplane.builtin.reports.CurrentIssueValuesReport.shortDescription"),
				Arrays.asList("advanced"),
				null); // viewConfig 
	}
}
