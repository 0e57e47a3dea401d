/*
 * Builds a date-based issue count report. A historical query counts distinct issues per date
 * grouping, and a chart, two table forms, four scalar statistics and several layout templates all
 * read that one query through its key "queryKey.issuesByDate". Every query, view and template is a
 * static field created once at class load and shared by all instances, including those built
 * through the public constructor. Both constructors hand these shared objects to ReportConfigs,
 * and getAdditionalDescription chooses standard or cumulative wording from the "reportValuesType"
 * selection.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;
import com.syverix.dataplane.report.data.view.ScalarDataView;
import com.syverix.dataplane.report.data.view.ScalarDataView.Operation;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AbstractDateRangeReport extends ReportConfigs {
	/**
	 * Counting DISTINCT ids means an issue that appears in several rows of one group is still
	 * counted once, so each group holds the number of different issues rather than the number of
	 * joined rows.
	 */
	private static final QueryColumn issueCountColumn =  new QueryColumn("count(DISTINCT [SUB].id)", "IssueCount",
			new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), DataColumnType.ISSUE_COUNT);

	/**
	 * The second view has no columns of its own. Its join supplies issueCountColumn as a total
	 * column split by ReportField.dateGroupings, and it carries the REQUIRED_HIDDEN flag next to
	 * the shared historical base view.
	 */
	private static final QueryView[] views = new QueryView[] {
		BuiltinQueryViews.historicalBaseView,
		new QueryView("issuesCount", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"),
			new QueryColumn[0] /* columns */,
			new UnconfiguredHistoricalJoin("StatSum", ReportField.dateGroupings, new QueryView[0] /* views */,
					new QueryColumn[] { issueCountColumn } /* totalColumns */), ViewType.CURRENT,
			QueryView.Flag.REQUIRED_HIDDEN)
	};

	/**
	 * The key "queryKey.issuesByDate" is repeated as a plain string in every data view below, so
	 * renaming it means changing all of them. The cast is needed because commons-lang's
	 * ArrayUtils.addAll is declared to return Object[]. The groupings are all current groupings
	 * followed by all historical ones.
	 */
	private static final QueryTemplate issuesByDateQuery = new QueryTemplate("queryKey.issuesByDate", QueryType.HISTORICAL,
			views, (QueryGrouping[]) ArrayUtils.addAll(ReportField.allCurrentGroupings, ReportField.allHistoricalGroupings), null,
			null, DefaultFilters.getFilters(), null, new QueryTemplateCustomFieldViewConstant[0],
			new QueryTemplateCustomFieldGroupingConstant[] { QueryTemplateCustomFieldGroupingConstant.ADDITIONAL_DATE_BASIS_GROUPINGS,
					QueryTemplateCustomFieldGroupingConstant.CURRENT, QueryTemplateCustomFieldGroupingConstant.HISTORICAL });

	/**
	 * The id "reportChart" is the peer named by averageStat, minStat and maxStat, so it must stay
	 * in step with them. The chart opens as a column chart with standard values, and the lists
	 * allow four other chart formats and a cumulative values type.
	 */
	private static final ChartDataView chartView = new ChartDataView("reportChart",
			new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.name"), "queryKey.issuesByDate",
			DataViewFormat.COLUMN_CHART,
			Arrays.asList(DataViewFormat.COLUMN_CHART, DataViewFormat.NON_STACKED_COLUMN_CHART, DataViewFormat.RELATIVE_COLUMN_CHART,
					DataViewFormat.LINE_CHART, DataViewFormat.AREA_CHART), new I18nKey("com.syverix.dataplane.common.date"),
			new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.numIssues"), new ArrayList<ChartElement>(
					Arrays.asList(ChartElement.TITLE)), Arrays.asList(DataViewValuesType.STANDARD, DataViewValuesType.CUMULATIVE),
			DataViewValuesType.STANDARD);

	/**
	 * Both table views use the id "reportTable" and differ only in format. This TABLE one feeds
	 * tableBinding and tableExport, while htmlTableView goes into the four template lists.
	 */
	private static final TableDataViewBuilder tableView = new TableDataViewBuilder("reportTable",
			new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.name"), "queryKey.issuesByDate",
			DataViewFormat.TABLE);
    private static final TableDataViewBuilder htmlTableView = new TableDataViewBuilder("reportTable",
            new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.name"), "queryKey.issuesByDate",
            DataViewFormat.HTML_TABLE);

	/**
	 * The total reduces the "numissues" column of the query result and, unlike the three
	 * statistics below, is given no format or peer chart.
	 */
	private static final ScalarDataView totalStat = new ScalarDataView("statTotal",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.totalIssues.name"), new I18nKey(
					"com.syverix.dataplane.builtin.reports.stat.totalIssues.title"), "queryKey.issuesByDate",
			"numissues", "numissues", Operation.COLUMN_SUM);
	/**
	 * Average, minimum and maximum use the PEER_DEPENDENT format and name "reportChart" as their
	 * peer, each reducing the same "numissues" column with its own operation.
	 */
	private static final ScalarDataView averageStat = new ScalarDataView("statAverage",
			new I18nKey("com.syverix.dataplane.builtin.reports.stat.averageIssues.name"), new I18nKey(
					"com.syverix.dataplane.builtin.reports.stat.averageIssues.title"), "queryKey.issuesByDate",
			DataViewFormat.PEER_DEPENDENT, "numissues", "numissues", Operation.COLUMN_AVERAGE, "reportChart");
	private static final ScalarDataView minStat = new ScalarDataView("statMin", new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.minIssues.name"), new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.minIssues.title"), "queryKey.issuesByDate",
			DataViewFormat.PEER_DEPENDENT, "numissues", "numissues", Operation.COLUMN_MIN, "reportChart");
	private static final ScalarDataView maxStat = new ScalarDataView("statMax", new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.maxIssues.name"), new I18nKey(
			"com.syverix.dataplane.builtin.reports.stat.maxIssues.title"), "queryKey.issuesByDate",
			DataViewFormat.PEER_DEPENDENT, "numissues", "numissues", Operation.COLUMN_MAX, "reportChart");

	/**
	 * All four templates get the same six views in the same order, but each wraps them in a new
	 * ArrayList, so changing one template's list does not change another's.
	 */
	private static final ChartTemplate chartSoyTemplate = new ChartTemplate(BuiltInSoyTemplates.chartStatReportView,
			new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalStat, averageStat, minStat, maxStat)));

	/**
	 * This and statsHtmlSoyTemplate render the same gadget soy template and differ only in their
	 * layout class.
	 */
	private static final ChartFirstLayout statsSoyTemplate = new ChartFirstLayout(BuiltInSoyTemplates.chartStatGadgetView,
			new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalStat, averageStat, minStat, maxStat)));

	private static final ChartFirstAltLayout statsHtmlSoyTemplate = new ChartFirstAltLayout(BuiltInSoyTemplates.chartStatGadgetView,
			new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalStat, averageStat, minStat, maxStat)));		

	private static final ExcelTemplateBinding dataSoyTemplate = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartStatReportView,
			new ArrayList<DataView>(Arrays.asList(chartView, htmlTableView, totalStat, averageStat, minStat, maxStat)));

	private static final SingleValueDataView tableBinding = new SingleValueDataView(tableView);
	private static final ExportDataView tableExport = new ExportDataView(tableView);

	/**
	 * Delegates with the issues-by-date keys, the single tag "advanced" and null labels and
	 * colors. Callers of the other constructor can pass their own key and texts but still get the
	 * same static query and views.
	 */
	public AbstractDateRangeReport() {
		this("reportKey.issuesByDateReport", 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.summary"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.description"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.usage"), 
				new I18nKey("com.syverix.dataplane.builtin.reports.IssuesByDateReport.shortDescription"), 
				Arrays.asList("advanced"), null, null);
	}

	public AbstractDateRangeReport(final String key, I18nKey nameKey, I18nKey reportSummaryKey,
			I18nKey reportDescriptionKey, I18nKey reportUsageKey, I18nKey reportShortDescriptionKey, List<String> tags,
			Map<String, I18nKey> labels, Map<String, String> colors) {
		// The six bindings and the one query template go in as fixed lists. The option types
		// include time period, chart type, axis, JQL and script options, and the allowed view
		// types are CALCULATED, CURRENT and HISTORICAL.
		super(key, nameKey, reportSummaryKey, reportDescriptionKey, reportUsageKey, reportShortDescriptionKey,
				new AppWebResource("com.syverix.dataplane:builtInReports", "IssuesByDateReport/reportThumbnail.png"),
				VendorInfo.defaultVendor, tags, Arrays.asList(chartSoyTemplate, statsSoyTemplate, statsHtmlSoyTemplate,
						tableBinding, tableExport, dataSoyTemplate), Arrays.asList(issuesByDateQuery),
				BuiltInSoyTemplates.defaultChartOptionConfig, labels, colors, new ReportConfigOptionType[] { ReportConfigOptionType.CHART_DATA_OPTION,
				ReportConfigOptionType.CHART_LAYOUT_OPTION, ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
				ReportConfigOptionType.TIME_PERIOD_OPTION, ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.JQL_OPTION,
				ReportConfigOptionType.CUSTOM_OPTION, ReportConfigOptionType.CHART_AXIS_OPTION,
				ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION, ReportConfigOptionType.CHART_TYPE_OPTION,
				ReportConfigOptionType.SHOW_IN_CHART_OPTION, ReportConfigOptionType.DESCRIPTIONS_OPTION,
				ReportConfigOptionType.SHOW_DATA_OPTION, ReportConfigOptionType.SCRIPT_OPTION,
				ReportConfigOptionType.SCRIPT_LIST_OPTION }, new ColumnPair[0],
				new ViewType[] { ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL }, null, true);
	}

	/**
	 * The result is the localized dataSourceDescription text with two arguments: the standard or
	 * cumulative count wording, and the localized configured date basis. For example, when the
	 * first selected "reportValuesType" value equals the CUMULATIVE key, the cumulative wording is
	 * used; with no selection or a blank value, the standard wording is kept.
	 */
	@Override
	public String getAdditionalDescription(final ReportRenderState renderState, final ReportDescriptor descriptor) {
		final I18nKey configuredDateBasisKey = descriptor.getConfiguredDateBasisKey();

		String valuesTypeKey = "com.syverix.dataplane.builtin.reports.IssuesByDateReport.dataSourceDescription.standardValuesTypeCount";
		if (isCumulativeValuesType(descriptor)) {
			valuesTypeKey = "com.syverix.dataplane.builtin.reports.IssuesByDateReport.dataSourceDescription.cumulativeValuesTypeCount";
		}
		return renderState.getText("com.syverix.dataplane.builtin.reports.IssuesByDateReport.dataSourceDescription",
				renderState.getText(valuesTypeKey), renderState.getText(configuredDateBasisKey));
	}

	/**
	 * Only the first selected value is checked, and get(0) is called without a size check, so the
	 * selection's value list must hold at least one entry.
	 */
	private boolean isCumulativeValuesType(final ReportDescriptor descriptor) {
		final ReportConfigSelection reportConfigSelection = descriptor.getReportConfigSelection("reportValuesType");
		if (reportConfigSelection == null || StringUtils.isBlank(reportConfigSelection.getSelectedValue().get(0))) {
			return false;
		}
		// The match is an exact, case-sensitive equals against the key of
		// DataViewValuesType.CUMULATIVE. Any other value counts as standard.
		return reportConfigSelection.getSelectedValue().get(0).equals(DataViewValuesType.CUMULATIVE.getKey());
	}
}
