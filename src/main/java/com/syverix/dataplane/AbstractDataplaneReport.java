/*
 * Defines a built-in report that runs a flat, non-historical query over issue state records and
 * shows the result as a chart, an HTML table, a single-value summary and exports. Static columns
 * and views are assembled into the flatTransitionQuery template. The constructor registers that
 * template with super together with the issue-key and flat-current templates, plus pairs of issue
 * id columns that link them. The chart view and the section objects are instance fields, so they
 * exist only after super returns, which is why the constructor sets the formats afterwards.
 * updateViewFormat later walks those formats to change a data view's format by name.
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

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class AbstractDataplaneReport extends ReportConfigs
{
	/**
	 * Hidden LONG column on PT.id. It must stay declared above baseView, flatTransitionQuery and
	 * the constructor's ColumnPair entries, because static fields initialize in textual order and
	 * a forward reference by simple name would not compile.
	 */
	private static final QueryColumn issueIdColumn = new QueryColumn("PT.id", "IssueID", CommonI18nKeys.issueIdKey,
	                                                           DataColumnType.LONG, null, QueryColumnFlag.HIDDEN);

	/**
	 * Base view for the AST alias. Its LEFT JOIN keeps an issue even when it has no state rows,
	 * and in that case StateID and both time columns come back null. The template's expression
	 * list refers to AST, which in this file only this join introduces.
	 */
	private static final QueryView baseView = new QueryView("viewKey.base", new I18nKey(
		"com.syverix.dataplane.builtin.views.base"), new QueryColumn[] {issueIdColumn,
		                                                                        new QueryColumn("AST.id", "StateID", new I18nKey(
			                                                                        "com.syverix.dataplane.builtin.reports.column.StateID"),
		                                                                                        DataColumnType.LONG, null,
		                                                                                        QueryColumnFlag.INDEXED),
		                                                                        new QueryColumn("AST.timeenterstate",
		                                                                                        "timeenterstate",
		                                                                                        new I18nKey(
			                                                                                        "com.syverix.dataplane.builtin.reports.column.TimeEnterState"),
		                                                                                        DataColumnType.DATE_TIME),
		                                                                        new QueryColumn("AST.timeexitstate",
		                                                                                        "timeexitstate",
		                                                                                        new I18nKey(
			                                                                                        "com.syverix.dataplane.builtin.reports.column.TimeExitState"),
		                                                                                        DataColumnType.DATE_TIME)},
	                                                    new FixedJoinClause(
		                                                    "LEFT JOIN [artstate] AST ON AST.issueid=PT.id "), ViewType.HISTORICAL,
	                                                    QueryView.Flag.REQUIRED_HIDDEN);

	/**
	 * View with no columns that contributes only its INNER JOIN on jiraissue, so a PT row with no
	 * matching JIC.id row is dropped from the result.
	 */
	private static final QueryView noColumnView = new QueryView("viewKey.noColumnCurrent", new I18nKey(
		"com.syverix.dataplane.builtin.views.nocolumn"), new QueryColumn[0], new FixedJoinClause(
		"INNER JOIN [jiraissue] JIC ON JIC.id=PT.id "), ViewType.HISTORICAL, QueryView.Flag.REQUIRED_HIDDEN);

	/**
	 * The two local required views come first and the transition views follow; optionalViews is
	 * appended after all of these when the template is built.
	 */
	private static final QueryView[] defaultViews =
		{noColumnView,
		 baseView,
		 TransitionQueryViews.transitionAssigneeView,
		 TransitionQueryViews.transitionPriorityView,
		 TransitionQueryViews.transitionResolutionView,
		 TransitionQueryViews.transitionStatusView,
		 TransitionQueryViews.transitionIssueTypeView,
		 TransitionQueryViews.transitionTimeEstimateView,
		 TransitionQueryViews.transitionTimeSpentView,
		 TransitionQueryViews.transitionTimeOriginalEstimateView};

	/**
	 * Evaluated once when the class loads. If ProjectIssueColumns.supportsPivot() is false, the
	 * array is empty and the template gets the ten default views; otherwise it gets eleven, with
	 * the status category view last. It must stay above flatTransitionQuery for the same
	 * initialization-order reason as issueIdColumn.
	 */
	private static final QueryView[] optionalViews = ProjectIssueColumns.supportsPivot() ?
	                                           new QueryView[] {TransitionQueryViews.transitionStatusCategoryView} :
	                                           new QueryView[0];

	/**
	 * The cast is needed because commons-lang ArrayUtils.addAll is declared to return Object[],
	 * while the array it builds keeps the QueryView element type, so the cast succeeds. The string
	 * array uses the PT and AST aliases and ends with AST.id DESC, so renaming an alias in a join
	 * clause means editing these strings too.
	 */
	public static final QueryTemplate flatTransitionQuery = new QueryTemplate("queryKey.flatTransition",
	                                                                          QueryType.NONHISTORICAL_FLAT,
	                                                                          (QueryView[]) ArrayUtils.addAll(defaultViews,
	                                                                                                          optionalViews),
	                                                                          null,
	                                                                          new String[] {"PT.id",
	                                                                                        "AST.timeenterstate",
	                                                                                        "AST.timeexitstate",
	                                                                                        "AST.id DESC"},
	                                                                          null,
	                                                                          new String[0],
	                                                                          DefaultFilters.getFilters(), null,
	                                                                          new QueryTemplateCustomFieldViewConstant[] {
		                                                                          QueryTemplateCustomFieldViewConstant.FLAT_TRANSITION_VIEW_OPTIONS},
	                                                                          new QueryTemplateCustomFieldGroupingConstant[0],
	                                                                          TemplateFlag.HAS_BUILTIN_DRILLDOWN_SUPPORT);

	/**
	 * Instance field, so each report object gets its own chart view. It offers fourteen chart
	 * formats, starts as COLUMN_CHART, and defaults to standard values with cumulative as the
	 * other choice. It names flatTransitionQuery by its key string, so the two keys must change
	 * together.
	 */
	private final ChartDataView chartReport = new ChartDataView("reportChart", new I18nKey(
		"com.syverix.dataplane.builtin.reports.FlatTransitionReport.name"), "queryKey.flatTransition",
	                                                            DataViewFormat.COLUMN_CHART, Arrays.asList(
		DataViewFormat.BAR_CHART, DataViewFormat.VERTICAL_BAR_CHART,
		DataViewFormat.RELATIVE_BAR_CHART, DataViewFormat.VERTICAL_RELATIVE_BAR_CHART,
		DataViewFormat.PIE_CHART, DataViewFormat.MULTI_PIE_CHART,
		DataViewFormat.COLUMN_CHART, DataViewFormat.RELATIVE_COLUMN_CHART,
		DataViewFormat.LINE_CHART, DataViewFormat.AREA_CHART, DataViewFormat.MAX_MIN_CHART,
		DataViewFormat.NON_STACKED_COLUMN_CHART, DataViewFormat.NON_STACKED_BAR_CHART,
		DataViewFormat.VERTICAL_NON_STACKED_BAR_CHART), new I18nKey("com.syverix.dataplane.common.date"),
	                                                            new I18nKey(
		                                                            "com.syverix.dataplane.builtin.reports.FlatTransitionReport.numIssues"),
	                                                            new ArrayList<>(
		                                                            Arrays.asList(ChartElement.TITLE)),
	                                                            Arrays.asList(
		                                                            DataViewValuesType.STANDARD,
		                                                            DataViewValuesType.CUMULATIVE),
	                                                            DataViewValuesType.STANDARD);

	/**
	 * Plain TABLE view that is not listed in any section. It is only wrapped by tableSummary and
	 * tableExport below, and it shares the name reportTable with htmlTableReport.
	 */
	private static final TableDataViewBuilder tableReport = new TableDataViewBuilder("reportTable", new I18nKey(
		"com.syverix.dataplane.builtin.reports.FlatTransitionReport.name"), "queryKey.flatTransition",
	                                                                                 DataViewFormat.TABLE);

	/**
	 * HTML table listed in every section. Being static, it is one object shared by every instance
	 * of this class, so updateViewFormat called with reportTable changes its format for all of
	 * them.
	 */
	private static final TableDataViewBuilder htmlTableReport = new TableDataViewBuilder("reportTable", new I18nKey(
		"com.syverix.dataplane.builtin.reports.FlatTransitionReport.name"), "queryKey.flatTransition",
	                                                                                     DataViewFormat.HTML_TABLE);

	/**
	 * The report view and the PDF export list the table before the chart, while the two gadget
	 * layouts list the chart first. All four hold the same chartReport and htmlTableReport
	 * objects, so a format change made through one section is seen by the others.
	 */
	private final ChartTemplate chartSection = new ChartTemplate(BuiltInSoyTemplates.chartReportView, new ArrayList<DataView>(Arrays.asList(
		htmlTableReport, chartReport)));

	private final ChartFirstLayout tableSection = new ChartFirstLayout(BuiltInSoyTemplates.chartGadgetView, new ArrayList<DataView>(
		Arrays.asList(chartReport, htmlTableReport)));

	private final ChartFirstAltLayout summarySection = new ChartFirstAltLayout(BuiltInSoyTemplates.chartGadgetView,
	                                                                           new ArrayList<DataView>(Arrays.asList(
		                                                                           chartReport, htmlTableReport)));

	private final ExcelTemplateBinding exportSection = new ExcelTemplateBinding(BuiltInSoyTemplates.pdfChartReportView,
	                                                                            new ArrayList<DataView>(Arrays.asList(
		                                                                            htmlTableReport, chartReport)));

	/**
	 * Summary and export are built from the plain TABLE view, not from the HTML one.
	 */
	private static final SingleValueDataView tableSummary = new SingleValueDataView(tableReport);

	private static final ExportDataView tableExport = new ExportDataView(tableReport);

	/**
	 * Default flat-transition report tagged experimental. Passing null for labels, overrides,
	 * colors and thumbnail makes the other constructor fall back to the bundled thumbnail image.
	 */
	public AbstractDataplaneReport()
	{
		this(
			"reportKey.flatTransitionReport",
			new I18nKey("com.syverix.dataplane.builtin.reports.FlatTransitionReport.name"),
			new I18nKey("com.syverix.dataplane.builtin.reports.FlatTransitionReport.summary"),
			new I18nKey("com.syverix.dataplane.builtin.reports.FlatTransitionReport.description"),
			new I18nKey("com.syverix.dataplane.builtin.reports.FlatTransitionReport.usage"),
			new I18nKey(
				"com.syverix.dataplane.builtin.reports.FlatTransitionReport.shortDescription"),
			Arrays.asList(new String[]{"experimental"}), null, null, null, null);
	}

	public AbstractDataplaneReport(String id, I18nKey name, I18nKey summary, I18nKey description,
	                               I18nKey usage, I18nKey shortDescription, List<String> tags,
	                               Map<String, I18nKey> labels, Map<String, String> overrides, Color[] colors,
	                               AppWebResource thumbnail)
	{
		// An empty format list is handed to super because the sections are instance fields, and
		// Java forbids referring to them before super returns; they are set by setFormats below. A
		// null thumbnail is replaced with the bundled FlatTransitionReport image. The two
		// ColumnPairs tie issueIdColumn to the id column of the issue-key query and of the
		// flat-current query, the other two templates registered here.
		super(id, name, summary, description, usage, shortDescription, thumbnail != null ? thumbnail :
		                                                               new AppWebResource(
			                                                               "com.syverix.dataplane:builtInReports",
			                                                               "FlatTransitionReport/reportThumbnail.png"),
		      VendorInfo.defaultVendor, tags, Collections.emptyList(),
		      Arrays.asList(flatTransitionQuery, IssueKeyQueries.issueKeyQuery, FlatCurrentReport.flatCurrentQuery),
		      BuiltInSoyTemplates.defaultChartOptionConfig, labels, null,
		      new ReportConfigOptionType[] {ReportConfigOptionType.JQL_OPTION, ReportConfigOptionType.CURRENT_CONFIG_VIEW_OPTION,
		                                    ReportConfigOptionType.CHART_DATA_OPTION, ReportConfigOptionType.CHART_LAYOUT_OPTION,
		                                    ReportConfigOptionType.TIME_PERIOD_INCLUDE_CURRENT_OPTION,
		                                    ReportConfigOptionType.TIME_PERIOD_OPTION,
		                                    ReportConfigOptionType.CHART_OPTION, ReportConfigOptionType.OPTIONAL_DATA_VIEWS_OPTION,
		                                    ReportConfigOptionType.CHART_TYPE_OPTION,
		                                    ReportConfigOptionType.VALUES_TYPE_OPTION,
		                                    ReportConfigOptionType.SHOW_IN_CHART_OPTION,
		                                    ReportConfigOptionType.DESCRIPTIONS_OPTION,
		                                    ReportConfigOptionType.SCRIPT_OPTION,
		                                    ReportConfigOptionType.SCRIPT_LIST_OPTION},
		      new ColumnPair[] {
			      new ColumnPair(flatTransitionQuery, issueIdColumn, IssueKeyQueries.issueKeyQuery,
			                     IssueKeyQueries.issueIdColumn),
			      new ColumnPair(flatTransitionQuery, issueIdColumn, FlatCurrentReport.flatCurrentQuery,
			                     FlatCurrentReport.baseColumnId)},
		      new ViewType[] {ViewType.CALCULATED, ViewType.CURRENT, ViewType.HISTORICAL}, colors, true);

		// Instance initializers have run by this point, so every section already holds this
		// object's chartReport; tableSummary and tableExport are static and shared with other
		// instances.
		setFormats(Arrays.<ReportView>asList(chartSection, tableSection, summarySection, tableSummary, exportSection,
		                                     tableExport));

	}

	/**
	 * Each custom field option for this report becomes a CustomFlatViewOption that receives every
	 * argument unchanged, plus true as its last flag.
	 */
	@Override
	public ReportConfigOptionType createField(String fragmentName, String fieldName, List<String> projects,
	                                          List<String> issueTypes, boolean affectsViews, boolean affectsData)
	{
		return new CustomFlatViewOption(fragmentName, fieldName, projects, issueTypes, affectsViews, affectsData,
		                                true);
	}

	/**
	 * Walks every data view of every format and sets both the current format and the allowed list
	 * on each view whose name equals name. With no match nothing changes, and a null name matches
	 * nothing because equals is called on the view's name. A view held by several sections is set
	 * once per occurrence: for example, reportChart with PIE_CHART sets chartReport once for each
	 * of the four sections built here that hold it.
	 */
	protected void updateViewFormat(String name, DataViewFormat newFormat, List<DataViewFormat> allowedFormats)
	{
		for (ReportView rd : getFormats())
		{
			for (DataView dv : rd.getViews())
			{
				if (dv.getName().equals(name))
				{
					dv.setFormat(newFormat);
					dv.setFormats(allowedFormats);
				}
			}
		}
	}

	/**
	 * Returns FlatCurrentReport's flat-current template, one of the three queries passed to super,
	 * not the flatTransitionQuery defined in this class.
	 */
	@Override
	public QueryTemplate getQuery()
	{
		return FlatCurrentReport.flatCurrentQuery;
	}

}
