/*
 * Builds a report that lists current issue data as flat rows from a query over a fixed set of
 * per-issue views, plus two more when pivot support is present. The public baseColumnId and
 * flatCurrentQuery are shared: FlatHistoricalReport registers this query and pairs its own
 * issue-id column with baseColumnId. The no-arg constructor supplies this report's own keys and
 * the "experimental" tag, then delegates to the full constructor. The full constructor lets a
 * caller vary keys, tags, labels, colors and thumbnail while the layouts, query and options stay
 * fixed. Static fields are set up when the class loads, so they are ready before either
 * constructor runs.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.data.view.DataViewFormat;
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
 * Displays current data in a flat list
 */
public class FlatCurrentReport extends ReportConfigs
{
	/**
	 * Passes null labels, colors and thumbnail, so the full constructor falls back to the built-in
	 * thumbnail and hands null labels and colors to ReportConfigs.
	 */
	public FlatCurrentReport() {
		this("reportKey.flatCurrentReport",
			 new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.name"),
		 	 new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.summary"),
		 	 new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.description"),
		 	 new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.usage"),
		 	 new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.shortDescription"),
		 	 Arrays.asList(new String[]{"experimental"}),
		 	 null, null, null);
	}

	/**
	 * Replaces a null thumbnail with the built-in FlatCurrentReport image and passes labels and
	 * colors to ReportConfigs unchanged. Callers of this constructor cannot vary the six layouts,
	 * the single query or the option list. The allowed view types are CALCULATED and CURRENT.
	 */
	public FlatCurrentReport(String key, I18nKey nameKey, I18nKey summaryKey,
				 				I18nKey descriptionKey, I18nKey usageKey,
				 				I18nKey shortDescriptionKey, List<String> tags,
				 				Map<String, I18nKey> labels,
				 				Map<String,String> colors, AppWebResource thumbnail) {
		super(key, nameKey, summaryKey, descriptionKey, usageKey, shortDescriptionKey, (thumbnail != null)?thumbnail:new AppWebResource("com.syverix.dataplane:builtInReports",
				   "FlatCurrentReport/reportThumbnail.png"),
		  VendorInfo.defaultVendor, tags, Arrays.asList(new ReportView[] { flatCurrentSoyBinding, flatCurrentSoyBindingDefault, flatCurrentSoyBindingAlt,
			flatCurrentRegistration, flatCurrentSoyBindingChart, flatCurrentRegistrationAlt }), Arrays.asList(new QueryTemplate[] { flatCurrentQuery }),
				BuiltInSoyTemplates.defaultChartOptionConfig, labels, colors,
				new ReportConfigOptionType[] { ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION, 
					ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION, ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION,
			 		ReportConfigOptionType.CURRENT_VIEW_OPTION, ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
			 			ReportConfigOptionType.CHART_TYPE_OPTION, ReportConfigOptionType.MAX_CATEGORIES_OPTION, ReportConfigOptionType.SHOW_IN_CHART_OPTION,
			 				ReportConfigOptionType.DESCRIPTIONS_OPTION,	ReportConfigOptionType.SCRIPT_OPTION, ReportConfigOptionType.SCRIPT_LIST_OPTION },				 				
				new ColumnPair[] {},
				new ViewType[] { ViewType.CALCULATED, ViewType.CURRENT }, null, true
		);
	}

    /**
     * Makes each configurable field a ListConfigOption bound to QueryViewType.CURRENT, passing
     * every argument through unchanged.
     */
    @Override
    public ReportConfigOptionType createField(String fieldKey, String labelKey, List<String> selectValues,
            List<String> defaultValues, boolean isMultiSelect, boolean notJira)
    {
        return new ListConfigOption(fieldKey, labelKey, selectValues, defaultValues, isMultiSelect,
            notJira, QueryViewType.CURRENT);
    }

	/**
	 * Hidden issue-id column aliased "IssueID" and flagged INDEXED. FlatHistoricalReport pairs its
	 * PT.id column with this one, so a change here affects that pairing.
	 */
	public static final QueryColumn baseColumnId = new QueryColumn("JI.id",
				"IssueID", CommonI18nKeys.issueIdKey, DataColumnType.LONG, null, QueryColumnFlag.HIDDEN,
				QueryColumnFlag.INDEXED);

	/**
	 * Required hidden base view. It left-joins the issue table as JI on JI.id = PT.id and the
	 * project table as P on JI.project, so columns written against the JI or P aliases resolve.
	 * LEFT JOIN keeps a PT row that has no matching issue, leaving its JI and P columns null.
	 */
	public static final QueryView baseView = new QueryView("viewKey.base",
			new I18nKey("com.syverix.dataplane.builtin.views.base"),
			new QueryColumn[] { baseColumnId,
								ProjectIssueColumns.getIssueKeyColumn(),
								ProjectIssueColumns.getIssueNumColumn(),
								},
			new FixedJoinClause(
					"LEFT JOIN [jiraissue] JI ON JI.id=PT.id " +
					"LEFT JOIN [project] P on P.id=JI.project "),
							ViewType.CURRENT, QueryView.Flag.REQUIRED_HIDDEN);

	/**
	 * Views offered in the flat list, with the base view first; the optional views below are
	 * appended after the last entry.
	 */
	private static final QueryView[] flatCurrentViews = new QueryView[] {
			// v01
			baseView,
			OptionalDataViews.explicitIssueKeyView,
			OptionalDataViews.projectView,
			// v04
			OptionalDataViews.summaryView,
			// v05
			OptionalDataViews.priorityView,
			// v06
			OptionalDataViews.statusView,
			// v07
			OptionalDataViews.resolutionView,
			// v08
			OptionalDataViews.reporterView,
			// v09
			OptionalDataViews.assigneeView,
			// v10
			OptionalDataViews.issueTypeView,
			// v11
			OptionalDataViews.createdView,
			// v12
			OptionalDataViews.updatedView,
			// v13
			OptionalDataViews.dueDateView,
			// v14
			OptionalDataViews.resolutionDateView,
			// v15
			OptionalDataViews.votesView,
			// v16
			OptionalDataViews.timeOriginalEstimateView,
			// v17
			OptionalDataViews.timeEstimateView,
			// v18
			OptionalDataViews.timeSpentView,
			// v19
			OptionalDataViews.componentsView,
			// v20
			OptionalDataViews.affectsVersionView,
			// v21
			OptionalDataViews.fixVersionView,
			// v22
			OptionalDataViews.labelsView,
			// v23
			OptionalDataViews.securityView,
			// v24
			OptionalDataViews.projectCategoryView
		};
		
		
	/**
	 * Adds the creator and status-category views only when ProjectIssueColumns.supportsPivot() is
	 * true. Otherwise the empty array leaves the list unchanged when it is concatenated below.
	 */
	private static final QueryView[] flatCurrentOptionalViews = (ProjectIssueColumns.supportsPivot())
			? new QueryView[] { OptionalDataViews.creatorView, OptionalDataViews.statusCategoryView } : new QueryView[0];

	/**
	 * ArrayUtils.addAll joins the fixed and optional view arrays with the base view first. In
	 * commons-lang, the result's runtime type follows the first array, which is why the cast to
	 * QueryView[] works. The status view key comes from getKey() rather than a literal, no
	 * custom-field groupings are allowed, and the template is flagged
	 * HAS_BUILTIN_DRILLDOWN_SUPPORT.
	 */
	public static final QueryTemplate flatCurrentQuery = new QueryTemplate(
			"queryKey.flatCurrent", QueryType.NONHISTORICAL_FLAT,
			(QueryView[]) ArrayUtils.addAll(flatCurrentViews, flatCurrentOptionalViews),
			null, null, null,
			new String[] { OptionalDataViews.statusView.getKey() }, DefaultFilters.getFilters(), null,
			new QueryTemplateCustomFieldViewConstant[] { QueryTemplateCustomFieldViewConstant.CURRENT_ISSUE_FIELDS },
			new QueryTemplateCustomFieldGroupingConstant[0], TemplateFlag.HAS_BUILTIN_DRILLDOWN_SUPPORT);

	/**
	 * Backs the single-value and export registrations. The HTML_TABLE builder below shares its
	 * "reportTable" id and query and goes into the layouts.
	 */
	private static final TableDataViewBuilder flatCurrentTable = new TableDataViewBuilder(
			"reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.name"),
			"queryKey.flatCurrent", DataViewFormat.TABLE);

	private static final TableDataViewBuilder flatCurrentHtmlTable = new TableDataViewBuilder(
			"reportTable", new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.name"),
			"queryKey.flatCurrent", DataViewFormat.HTML_TABLE);

	/**
	 * Opens as COLUMN_CHART and offers only the formats listed. The two I18nKeys name the date and
	 * issue-count labels, and the title is the only chart element shown.
	 */
	private static final ChartDataView flatCurrentChart = new ChartDataView(
			"reportChart", new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.name"),
			"queryKey.flatCurrent", DataViewFormat.COLUMN_CHART,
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
					DataViewFormat.NON_STACKED_COLUMN_CHART,
					DataViewFormat.NON_STACKED_BAR_CHART,
					DataViewFormat.VERTICAL_NON_STACKED_BAR_CHART
					}), 
					new I18nKey("com.syverix.dataplane.common.date"),
					new I18nKey("com.syverix.dataplane.builtin.reports.FlatCurrentReport.numIssues"),
					 new ArrayList<ChartElement>(Arrays.asList(new ChartElement[] {
						ChartElement.TITLE
				})),
				null,
				null);

	/**
	 * Report-page layout, with the HTML table before the chart.
	 */
	private static final ChartTemplate flatCurrentSoyBinding = new ChartTemplate(
			BuiltInSoyTemplates.tableReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatCurrentHtmlTable,
					flatCurrentChart
			})));

	/**
	 * Gadget layouts put the chart first; this one and the alternate below hold the same two views
	 * in the same order.
	 */
	private static final ChartFirstLayout flatCurrentSoyBindingDefault = new ChartFirstLayout(
			BuiltInSoyTemplates.chartGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatCurrentChart,
					flatCurrentHtmlTable
			})));

	private static final ChartFirstAltLayout flatCurrentSoyBindingAlt = new ChartFirstAltLayout(
			BuiltInSoyTemplates.chartGadgetView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatCurrentChart,
					flatCurrentHtmlTable
			})));


	/**
	 * Uses pdfChartReportView with the table ahead of the chart, the reverse of the historical
	 * report's binding of that template.
	 */
	private static final ExcelTemplateBinding flatCurrentSoyBindingChart = new ExcelTemplateBinding(
			BuiltInSoyTemplates.pdfChartReportView, new ArrayList<DataView>(Arrays.asList(new DataView[] {
					flatCurrentHtmlTable,
					flatCurrentChart
			})));

	/**
	 * Both registrations wrap the same TABLE builder instance.
	 */
	private static final SingleValueDataView flatCurrentRegistration = new SingleValueDataView(flatCurrentTable);

	private static final ExportDataView flatCurrentRegistrationAlt = new ExportDataView(flatCurrentTable);

}
