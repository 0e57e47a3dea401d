/*
 * Builds a report that lists historical issue data as flat rows, with one view per tracked
 * transition field such as assignee, priority, status and the time values. Its own query reads
 * through a state-map join keyed by PT.id. The constructor also registers the issue-key query and
 * FlatCurrentReport's current query and links each one to this query through a ColumnPair on the
 * issue id. createField makes each configurable field a CustomFlatViewOption. Static fields are
 * set up when the class loads, before the constructor passes them to ReportConfigs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Displays historical data in a flat list
 */
public class FlatHistoricalReport extends ReportConfigs
{
	/**
	 * Hidden issue id taken from PT.id rather than JI.id. It shares the alias "IssueID" with
	 * FlatCurrentReport.baseColumnId but, unlike that column, is not flagged INDEXED. Both
	 * ColumnPairs in the constructor use it as the historical side.
	 */
	private static final QueryColumn historicalBaseColumn = new QueryColumn("PT.id", "IssueID",
				CommonI18nKeys.issueIdKey, DataColumnType.LONG,
				null, QueryColumnFlag.HIDDEN);

	/**
	 * Required hidden base view of type HISTORICAL; it joins through a StateMapJoinClause built
	 * with an empty string and carries only the hidden id column.
	 */
	private static final QueryView historicalBaseView = new QueryView("viewKey.flatHistoricalBase",
			new I18nKey("com.syverix.dataplane.builtin.views.base"),
			new QueryColumn[] { historicalBaseColumn },
			new StateMapJoinClause(""),
			ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN);

	/**
	 * Fixed transition views, with the base view first; the optional status-category view is
	 * appended after them.
	 */
	private static final QueryView[] historicalViews = new QueryView[] {
			// v1
			historicalBaseView,
			// v2
			TransitionQueryViews.flatTransitionAssigneeView,
			// v3
			TransitionQueryViews.flatTransitionPriorityView,
			// v4
			TransitionQueryViews.flatTransitionResolutionView,
			// v5
			TransitionQueryViews.flatTransitionStatusView,
			// v6
			TransitionQueryViews.flatTransitionIssueTypeView,
			// v7
			TransitionQueryViews.flatTransitionTimeEstimateView,
			// v8
			TransitionQueryViews.flatTransitionTimeSpentView,
			// v9
			TransitionQueryViews.flatTransitionTimeOriginalEstimateView
	};

	/**
	 * Adds the status-category transition view only when ProjectIssueColumns.supportsPivot() is
	 * true. Otherwise the empty array leaves the concatenation below unchanged.
	 */
	private static final QueryView[] historicalOptionalViews = (ProjectIssueColumns.supportsPivot()) ?
			new QueryView[] { TransitionQueryViews.flatTransitionStatusCategoryView } : new QueryView[] {};

	/**
	 * Built the same way as FlatCurrentReport's template, but with type HISTORICAL_FLAT and
	 * FLAT_HISTORICAL_VIEW_OPTIONS for custom fields. It passes an empty key array where that
	 * report names its status view. The cast works because commons-lang addAll creates the result
	 * with the first array's component type.
	 */
	private static final QueryTemplate flatHistoricalQuery = new QueryTemplate(
			"queryKey.flatHistorical", QueryType.HISTORICAL_FLAT,
			(QueryView[]) ArrayUtils.addAll(historicalViews, historicalOptionalViews), null, null, null,
			new String[] { }, DefaultFilters.getFilters(), null,
			new QueryTemplateCustomFieldViewConstant[] { QueryTemplateCustomFieldViewConstant.FLAT_HISTORICAL_VIEW_OPTIONS },
			new QueryTemplateCustomFieldGroupingConstant[0], TemplateFlag.HAS_BUILTIN_DRILLDOWN_SUPPORT);

	/**
	 * Opens as COLUMN_CHART with the formats listed. Besides the date and issue-count labels, it
	 * offers the STANDARD and CUMULATIVE value types with STANDARD as the default, which the
	 * current flat chart does not.
	 */
	private static final ChartDataView flatHistoricalChart = new ChartDataView(
			"reportChart", new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.name"),
			"queryKey.flatHistorical", DataViewFormat.COLUMN_CHART,
			Arrays.asList(new DataViewFormat[] { 
					DataViewFormat.BAR_CHART, 
					DataViewFormat.VERTICAL_BAR_CHART,
					DataViewFormat.RELATIVE_BAR_CHART, 
					DataViewFormat.VERTICAL_RELATIVE_BAR_CHART,
					DataViewFormat.PIE_CHART, 
					DataViewFormat.MULTI_PIE_CHART, 
					DataViewFormat.COLUMN_CHART,
					DataViewFormat.RELATIVE_COLUMN_CHART,
					DataViewFormat.LINE_CHART,
					DataViewFormat.AREA_CHART,
					DataViewFormat.MAX_MIN_CHART,					
					DataViewFormat.NON_STACKED_BAR_CHART,
					DataViewFormat.VERTICAL_NON_STACKED_BAR_CHART,
					DataViewFormat.NON_STACKED_COLUMN_CHART
					}), 
					new I18nKey("com.syverix.dataplane.common.date"),
					new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.numIssues"),
					 new ArrayList<ChartElement>(Arrays.asList(new ChartElement[] {
						ChartElement.TITLE
				})),
				Arrays
						.asList(new DataViewValuesType[] { DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE }),
				DataViewValuesType.STANDARD);

	/**
	 * Backs the single-value and export registrations. The HTML_TABLE builder below uses the same
	 * "reportTable" id and goes into the layouts.
	 */
	private static final TableDataViewBuilder flatHistoricalTable = new TableDataViewBuilder(
			"reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.name"),
			"queryKey.flatHistorical", DataViewFormat.TABLE);

	private static final TableDataViewBuilder flatHistoricalHtmlTable = new TableDataViewBuilder(
			"reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.name"),
			"queryKey.flatHistorical", DataViewFormat.HTML_TABLE);

	/**
	 * Report-page layout, with the table first and then the chart.
	 */
	private static final ChartTemplate flatHistoricalSoyBinding = new ChartTemplate(
			BuiltInSoyTemplates.tableReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatHistoricalHtmlTable,
					flatHistoricalChart
			})));

	/**
	 * Gadget layout with the chart first; the alternate below holds the same views in the same
	 * order.
	 */
	private static final ChartFirstLayout flatHistoricalSoyBindingDefault = new ChartFirstLayout(
			BuiltInSoyTemplates.chartGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatHistoricalChart,
					flatHistoricalHtmlTable
			})));

	private static final ChartFirstAltLayout flatHistoricalSoyBindingAlt = new ChartFirstAltLayout(
			BuiltInSoyTemplates.chartGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatHistoricalChart,
					flatHistoricalHtmlTable
			})));

	/**
	 * Puts the chart ahead of the table, the reverse of FlatCurrentReport's binding of the same
	 * template.
	 */
	private static final ExcelTemplateBinding flatHistoricalSoyBindingChart = new ExcelTemplateBinding(
			BuiltInSoyTemplates.pdfChartReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatHistoricalChart,
					flatHistoricalHtmlTable
			})));

	/**
	 * Both registrations wrap the same TABLE builder instance.
	 */
	private static final SingleValueDataView flatHistoricalRegistration = new SingleValueDataView(flatHistoricalTable);

	private static final ExportDataView flatHistoricalRegistrationAlt = new ExportDataView(flatHistoricalTable);

	/**
	 * Registers three query templates: this report's own, the issue-key query and
	 * FlatCurrentReport.flatCurrentQuery. The two ColumnPairs match historicalBaseColumn against
	 * IssueKeyQueries.issueIdColumn and FlatCurrentReport.baseColumnId, which ties each extra
	 * query to this one by issue id. The allowed view types add HISTORICAL to CALCULATED and
	 * CURRENT. Where the current flat report uses CURRENT_VIEW_OPTION, this report uses
	 * CURRENT_CONFIG_OPTION.
	 */
	public FlatHistoricalReport() {
		super("reportKey.flatHistoricalReport",
			  new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.name"),
	  new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.summary"),
	  new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.description"),
	  new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.usage"),
	  new I18nKey("com.syverix.dataplane.builtin.reports.FlatHistoricalReport.shortDescription"),
	  new AppWebResource("com.syverix.dataplane:builtInReports",
			   "FlatHistoricalReport/reportThumbnail.png"), VendorInfo.defaultVendor,
	  Arrays.asList(new String[]{"experimental"}),
	  Arrays.asList(new ReportView[] { flatHistoricalSoyBinding, flatHistoricalSoyBindingDefault, flatHistoricalSoyBindingAlt, flatHistoricalRegistration,
		flatHistoricalSoyBindingChart, flatHistoricalRegistrationAlt }),
	  Arrays.asList(new QueryTemplate[] { flatHistoricalQuery, IssueKeyQueries.issueKeyQuery, FlatCurrentReport.flatCurrentQuery }),
	  BuiltInSoyTemplates.defaultChartOptionConfig, null, null,
	  new ReportConfigOptionType[] { ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION, 
	  	ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION, 
	  	ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION,
			 ReportConfigOptionType.CURRENT_CONFIG_OPTION,
			 ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
			 ReportConfigOptionType.CHART_TYPE_OPTION,
			 ReportConfigOptionType.SHOW_IN_CHART_OPTION,
			 ReportConfigOptionType.DESCRIPTIONS_OPTION,
			 ReportConfigOptionType.SCRIPT_OPTION,
			 ReportConfigOptionType.SCRIPT_LIST_OPTION },
			new ColumnPair[] {
			  new ColumnPair(flatHistoricalQuery, historicalBaseColumn, IssueKeyQueries.issueKeyQuery,
					  IssueKeyQueries.issueIdColumn),
			  new ColumnPair(flatHistoricalQuery, historicalBaseColumn, FlatCurrentReport.flatCurrentQuery,
					  FlatCurrentReport.baseColumnId)
			},
		new ViewType[] { ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL }, null, true
	);
	}

    /**
     * Makes each configurable field a CustomFlatViewOption, passing the arguments through with
     * false as the last argument; FlatCurrentReport builds a CURRENT ListConfigOption instead.
     */
    @Override
    public ReportConfigOptionType createField(String fieldKey, String labelKey, List<String> selectValues,
            List<String> defaultValues, boolean isMultiSelect, boolean notJira)
    {
        return new CustomFlatViewOption(fieldKey, labelKey, selectValues, defaultValues,
            isMultiSelect, notJira, false);
    }
}
