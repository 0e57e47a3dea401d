/*
 * Builds a report that adds up one chosen per-issue statistic (votes, time spent, original
 * estimate or remaining estimate) over current issue data, split by a selectable current grouping.
 * One query template, keyed "queryKey.currentStatSum", feeds every data view. Four scalar views
 * reduce its "StatSum" column to a total, an average, a minimum and a maximum, and sit beside a
 * chart and two tables. Layout objects bundle these views in different orders for the report page,
 * the gadgets and the Excel binding, and the constructor hands every layout and the query to
 * ReportConfigs. Java rejects forward references in static initializers, so each view must be
 * declared above the layouts that list it.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.config.spec.ReportConfigOptionStatusFilterSpec;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.ScalarDataView;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Displays a statistic value from current data. It does not provide the
 * Issue ID column.
 */
public class CurrentStatSumReport extends ReportConfigs
{
	/**
	 * Every statistic view exposes its value under the same alias "StatSum", so the scalar and
	 * chart views read one column name whichever statistic is picked. SQL sum over only nulls
	 * gives NULL, so coalesce keeps a group whose issues all lack the value at 0. Time columns are
	 * divided by 3600.0 for the HOURS type, so a stored 7200 becomes 2.0. The hidden, required
	 * issue-count view uses count(DISTINCT JI.id), which counts an issue once even when joins
	 * repeat its row, and it supplies the "IssueCount" column that the scalar views name.
	 */
	private static final QueryView[] currentStatViews = new QueryView[] {
		// v01
		BuiltinQueryViews.nonhistoricalBaseView,
		// v02
		new QueryView("queryView.votes",
				new I18nKey("com.syverix.dataplane.builtin.reports.column.Votes"),
				new QueryColumn[] { new QueryColumn("sum(coalesce(JI.votes,0))",
						"StatSum", new I18nKey("com.syverix.dataplane.builtin.reports.column.Votes"),
						DataColumnType.INTEGER) },
				new CountGrouping(), ViewType.CURRENT),
		// v03
		new QueryView("queryView.timeSpent",
				new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpent"),
				new QueryColumn[] { new QueryColumn("sum(coalesce(JI.timespent / 3600.0,0.0))",
						"StatSum", new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeSpent"),
						DataColumnType.HOURS) },
				new CountGrouping(), ViewType.CURRENT),
		// v04
		new QueryView("queryView.timeOriginalEstimate",
				new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeOriginalEstimate"),
				new QueryColumn[] { new QueryColumn("sum(coalesce(JI.timeoriginalestimate / 3600.0,0.0))",
							"StatSum", new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeOriginalEstimate"),
							DataColumnType.HOURS) },
				new CountGrouping(), ViewType.CURRENT),
		// v05
		new QueryView("queryView.timeEstimate",
				new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemaining"),
				new QueryColumn[] { new QueryColumn("sum(coalesce(JI.timeestimate / 3600.0,0.0))",
						"StatSum", new I18nKey("com.syverix.dataplane.builtin.reports.column.TimeRemaining"),
						DataColumnType.HOURS) },
				new CountGrouping(), ViewType.CURRENT),
		// v06
		new QueryView("queryView.issueCount",
				new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
				new QueryColumn[] { new QueryColumn("count(DISTINCT JI.id)",
						"IssueCount", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
						DataColumnType.ISSUE_COUNT) },
				new CountGrouping(), ViewType.CURRENT, QueryView.Flag.REQUIRED_HIDDEN),
	};

	/**
	 * Ties the views to the groupings in ReportField.allCurrentGroupings and to the default
	 * filters. The text naming includeStatus and JI.issuestatus matches INCLUDE_STATUS_OPTION in
	 * the constructor and the status-filter description below. The one-entry key array names the
	 * time-spent view only by its string key, so the compiler does not catch a mismatch if
	 * "queryView.timeSpent" is renamed above.
	 */
	private static final QueryTemplate currentStatSumQuery = new QueryTemplate(
			"queryKey.currentStatSum", QueryType.NONHISTORICAL, currentStatViews,
			ReportField.allCurrentGroupings, null, "$T:includeStatus:JI.issuestatus ",
			new String[] { "queryView.timeSpent" }, DefaultFilters.getFilters(), "StatSum",
			new QueryTemplateCustomFieldViewConstant[] {QueryTemplateCustomFieldViewConstant.FLOAT_VIEW_OPTIONS },
			new QueryTemplateCustomFieldGroupingConstant[]{ QueryTemplateCustomFieldGroupingConstant.CURRENT });

	/**
	 * Reduces the "StatSum" column to one number by summing its rows, so groups holding 2.0, 3.5
	 * and 0.0 hours give 5.5. Unlike the three views below, it passes no format or chart id.
	 */
	private static final ScalarDataView totalStatView = new ScalarDataView("statTotal",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.total.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.total.title"),
			"queryKey.currentStatSum", "StatSum", "IssueCount", ScalarDataView.Operation.COLUMN_SUM);

	/**
	 * Averages the "StatSum" rows; its PEER_DEPENDENT format and the "reportChart" id tie it to
	 * the chart view below, which carries that id.
	 */
	private static final ScalarDataView averageStatView = new ScalarDataView("statAverage",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.average.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.average.title"),
			"queryKey.currentStatSum", DataViewFormat.PEER_DEPENDENT,
			"StatSum", "IssueCount", ScalarDataView.Operation.COLUMN_AVERAGE, "reportChart");

	/**
	 * Takes the smallest "StatSum" row, so groups of 2.0, 3.5 and 0.0 hours give 0.0. Because of
	 * the coalesce above, a group whose issues all lack the value counts as 0 here.
	 */
	private static final ScalarDataView minStatView = new ScalarDataView("statMin",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.minimum.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.minimum.title"),
			"queryKey.currentStatSum", DataViewFormat.PEER_DEPENDENT,
			"StatSum", "IssueCount", ScalarDataView.Operation.COLUMN_MIN, "reportChart");

	/**
	 * Takes the largest "StatSum" row, which is 3.5 for the same three groups.
	 */
	private static final ScalarDataView maxStatView = new ScalarDataView("statMax",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.maximum.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.maximum.title"),
			"queryKey.currentStatSum", DataViewFormat.PEER_DEPENDENT,
			"StatSum", "IssueCount", ScalarDataView.Operation.COLUMN_MAX, "reportChart");

	/**
	 * Carries the id "reportChart" that the scalar views point at, so a change to that id here
	 * must be matched there. It opens as BAR_CHART, offers only the bar and pie formats listed,
	 * and shows a title and domain-axis tick marks.
	 */
	private static final ChartDataView currentStatChart = new ChartDataView(
			"reportChart", new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.name"),
			"queryKey.currentStatSum", DataViewFormat.BAR_CHART,
			Arrays.asList(new DataViewFormat[] {
					DataViewFormat.BAR_CHART,
					DataViewFormat.NON_STACKED_BAR_CHART,
					DataViewFormat.RELATIVE_BAR_CHART,
					DataViewFormat.VERTICAL_BAR_CHART,
					DataViewFormat.VERTICAL_NON_STACKED_BAR_CHART,
					DataViewFormat.VERTICAL_RELATIVE_BAR_CHART,
					DataViewFormat.PIE_CHART,
					DataViewFormat.MULTI_PIE_CHART
			}),
			false, null, null, new ArrayList<ChartElement>(Arrays.asList(new ChartElement[] {
					ChartElement.TITLE, ChartElement.DOMAIN_AXIS_TICK_MARKS
			})));

	/**
	 * Both table builders use the id "reportTable" and the same query. This TABLE builder backs
	 * the single-value and export registrations, while the HTML_TABLE builder below goes into the
	 * layouts.
	 */
	private static final TableDataViewBuilder currentStatTable = new TableDataViewBuilder(
			"reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.name"),
			"queryKey.currentStatSum", DataViewFormat.TABLE);

	private static final TableDataViewBuilder currentStatHtmlTable = new TableDataViewBuilder(
			"reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.name"),
			"queryKey.currentStatSum", DataViewFormat.HTML_TABLE);

	/**
	 * Report-page layout, with the four scalar views first, then the chart and the HTML table.
	 */
	private static final ChartTemplate currentStatSoyBinding = new ChartTemplate(
			BuiltInSoyTemplates.chartStatReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					totalStatView,
					averageStatView,
					minStatView,
					maxStatView,
					currentStatChart,
					currentStatHtmlTable })));

	/**
	 * Gadget layout that puts the chart ahead of the scalar views and the table; the alternate
	 * layout below holds the same views in the same order.
	 */
	private static final ChartFirstLayout currentStatSoyBindingDefault = new ChartFirstLayout(
			BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					currentStatChart,
					totalStatView,
					averageStatView,
					minStatView,
					maxStatView,
					currentStatHtmlTable
			})));

	private static final ChartFirstAltLayout currentStatSoyBindingAlt = new ChartFirstAltLayout(
			BuiltInSoyTemplates.chartStatGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					currentStatChart,
					totalStatView,
					averageStatView,
					minStatView,
					maxStatView,
					currentStatHtmlTable
			})));


	/**
	 * Uses the pdfChartStatReportView template with the report-page order of scalars, then chart,
	 * then table.
	 */
	private static final ExcelTemplateBinding currentStatSoyBindingChart = new ExcelTemplateBinding(
			BuiltInSoyTemplates.pdfChartStatReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					totalStatView,
					averageStatView,
					minStatView,
					maxStatView,
					currentStatChart,
					currentStatHtmlTable })));

	/**
	 * Wraps the plain TABLE builder; the export wrapper below shares that same builder instance.
	 */
	private static final SingleValueDataView currentStatRegistration = new SingleValueDataView(currentStatTable);

	private static final ExportDataView currentStatRegistrationAlt = new ExportDataView(currentStatTable);


	/**
	 * Registers the report under "reportKey.currentStatSumReport" with the "advanced" tag, its six
	 * layouts and its one query template. The option list holds both GroupingOption(Boolean.TRUE)
	 * and GROUPING_OPTION. INCLUDE_STATUS_OPTION pairs with the status text in the query template.
	 * The ColumnPair array is empty, so no other query is paired with this one, and the allowed
	 * view types are CALCULATED and CURRENT.
	 */
	public CurrentStatSumReport() {
		super("reportKey.currentStatSumReport",
				new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.name"),
	new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.summary"),
	new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.description"),
	new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.usage"),
	new I18nKey("com.syverix.dataplane.builtin.reports.CurrentStatSumReport.shortDescription"),
	new AppWebResource("com.syverix.dataplane:builtInReports",
					   "CurrentStatSumReport/reportThumbnail.png"),
	VendorInfo.defaultVendor, Arrays.asList(new String[]{"advanced"}),
	Arrays.asList(new ReportView[] { currentStatSoyBinding,
									 currentStatRegistration, currentStatRegistrationAlt,
									 currentStatSoyBindingChart,
									 currentStatSoyBindingDefault, currentStatSoyBindingAlt }),
	Arrays.asList(new QueryTemplate[] { currentStatSumQuery }),
	BuiltInSoyTemplates.defaultChartOptionConfig, null, null,
	new ReportConfigOptionType[] { ReportConfigOptionType.JQL_OPTION,
						new GroupingOption(Boolean.TRUE),
						ReportConfigOptionType.INCLUDE_STATUS_OPTION,
						ReportConfigOptionType.GROUPING_OPTION,
						ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
						ReportConfigOptionType.CHART_TYPE_OPTION,
						ReportConfigOptionType.SHOW_IN_CHART_OPTION,
						ReportConfigOptionType.MAX_CATEGORIES_OPTION,
						ReportConfigOptionType.DESCRIPTIONS_OPTION,
						ReportConfigOptionType.SHOW_DATA_OPTION,
						ReportConfigOptionType.SCRIPT_OPTION,
						ReportConfigOptionType.SCRIPT_LIST_OPTION,
	},
	new ColumnPair[] {},
		new ViewType[] { ViewType.CALCULATED, ViewType.CURRENT }, null, true
	);
	}

	/**
	 * Supplies the description of the status filter by delegating to
	 * ReportConfigOptionStatusFilterSpec with the render state and report; the customizer context
	 * is not used.
	 */
	@Override
	public String getAdditionalDescription(ReportRenderState state, ReportDescriptor report, CustomizerContext context) {
		return ReportConfigOptionStatusFilterSpec.describeStatusFilter(state, report);
	}
}
