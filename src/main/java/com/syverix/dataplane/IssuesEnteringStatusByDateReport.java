/*
 * Counts, for each reporting period, how many issues entered each of up to three user-chosen
 * groups of statuses. customizeReport adds the status and edge controls, and validateCustomization
 * fixes the master view. customizeSecureQuery limits the query to the chosen status numbers.
 * finishCustomization turns the returned transition rows into a new matrix with one delta column
 * per group, plus one running-total column per group when the report is cumulative. It also
 * persists the group sentences and the cumulative flag, which initCustomization and
 * getAdditionalDescription read back to title the range axis and describe the data.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ChartDataSourceCustomizer;
import com.syverix.dataplane.customizer.ConfigCustomizerImpl;
import com.syverix.dataplane.customizer.CountAndIssueList;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.customizer.QueryCustomizer;
import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.customizer.ReportAggregationPeriod;
import com.syverix.dataplane.customizer.ReportCustomizerImpl;
import com.syverix.dataplane.customizer.ResultCustomizerImpl;
import com.syverix.dataplane.customizer.SecureQueryCustomizer;
import com.syverix.dataplane.query.generator.QueryGenerator;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixImpl;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.security.QuerySubstitutionException;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The report key and i18n texts passed below define the report; its behaviour comes from the
 * customization hooks it overrides.
 */
public class IssuesEnteringStatusByDateReport extends AbstractDataplaneReport {
    private static final Logger logger = LoggerFactory.getLogger(IssuesEnteringStatusByDateReport.class);

    /**
     * Default for the third status control. Because it is null, the third group starts empty and
     * is skipped in finishCustomization unless the user picks statuses.
     */
    private static final String thirdStatusDefault = null;

    /**
     * Chart formats offered for the reportChart view; the constructor makes the non-stacked column
     * chart the initial choice among them.
     */
    private static final DataViewFormat[] chartFormats =
	    new DataViewFormat[] {
					    DataViewFormat.COLUMN_CHART, DataViewFormat.NON_STACKED_COLUMN_CHART,
					    DataViewFormat.RELATIVE_COLUMN_CHART, DataViewFormat.LINE_CHART, DataViewFormat.AREA_CHART };

    public IssuesEnteringStatusByDateReport() {
			super("reportKey.issuesEnteringStatusByDateReport",
						new I18nKey("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.name"),
						new I18nKey("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.summary"),
						new I18nKey("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description"),
						new I18nKey("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.usage"),
						new I18nKey("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.shortDescription"),
			Arrays.asList("lifecycle", "advanced"), null, null, null, new AppWebResource(
				"com.syverix.dataplane:builtInReports",
				"IssuesEnteringStatusByDateReport/reportThumbnail.png"));

	updateViewFormat(
	    "reportChart",
	    DataViewFormat.NON_STACKED_COLUMN_CHART,
	    Arrays.asList(chartFormats));
    }

    /****************************************************************************
     * StatusGroup nested class **
     * ***************************************************************************
     */
    static class StatusGroup {
	/**
	 * Statuses joined with ", ", so Open and Reopened give "Open, Reopened". This text fills the
	 * placeholder in both column names.
	 */
	private String statusNames;
	/**
	 * Status names matched against each transition row; as a set, duplicate names collapse and
	 * lookups ignore order.
	 */
	private Set<String> statuses;
	/**
	 * Maps each issue key to the date that counts as its entry into this group. With one entry per
	 * issue, an issue is counted at most once per group.
	 */
	private Map<String, Date> issueEntryDates;
	/**
	 * When true, each issue keeps the entry date from its first matching row; when false, every
	 * later matching row overwrites it.
	 */
	private boolean firstTime;
	private DataColumn deltaColumn;
	private DataColumn cumulativeDeltaColumn;
	/**
	 * Per-period counts and issue lists. This stays null until finishCustomization fills it from
	 * issueEntryDates.
	 */
	private Map<ReportAggregationPeriod, CountAndIssueList> countsByPeriod;
	/**
	 * Running total, used only by cumulative reports and reset to zero before the period rows are
	 * built.
	 */
	private long cumulativeCount;

	public StatusGroup(final I18nResolver i18n, final List<String> statuses,
		final boolean firstTime) {
	    this.statusNames = StringUtils.join(statuses, ", ");
	    this.statuses = new HashSet<String>(statuses);
	    this.issueEntryDates = new HashMap<String, Date>();
	    this.firstTime = firstTime;
	    final String deltaName = i18n
		.getText(
		    "com.syverix.dataplane.builtin.reports.column.name.delta",
		    statusNames);
	    this.deltaColumn = new DataColumn(deltaName,
		DataColumnType.ISSUE_COUNT);
	    final String cumName = i18n
		.getText(
		    "com.syverix.dataplane.builtin.reports.column.name.deltaCumulative",
		    statusNames);
	    this.cumulativeDeltaColumn = new DataColumn(cumName,
		DataColumnType.ISSUE_COUNT);
	    this.cumulativeCount = 0;
	    this.countsByPeriod = null;
	}

	public Set<String> getStatuses() {
	    return statuses;
	}

	public Map<String, Date> getIssueEntryDates() {
	    return issueEntryDates;
	}

	public boolean isFirstTime() {
	    return firstTime;
	}

	public DataColumn getDeltaColumn() {
	    return deltaColumn;
	}

	public DataColumn getCumulativeDeltaColumn() {
	    return cumulativeDeltaColumn;
	}

	public long getCumulativeCount() {
	    return cumulativeCount;
	}

	public void setCumulativeCount(final long cumulativeCount) {
	    this.cumulativeCount = cumulativeCount;
	}

	/**
	 * Adds the given amount to the total despite the parameter name; finishCustomization calls it
	 * once per period, in period order.
	 */
	public void addToCumulativeCount(final long cumulativeCount) {
	    this.cumulativeCount += cumulativeCount;
	}

	public Map<ReportAggregationPeriod, CountAndIssueList> getCountsByPeriod() {
	    return countsByPeriod;
	}

	public void setCountsByPeriod(
	    final Map<ReportAggregationPeriod, CountAndIssueList> countsByPeriod) {
	    this.countsByPeriod = countsByPeriod;
	}
    }

    /****************************************************************************
     * Report customization hook methods **
     * ***************************************************************************
     */

    /**
     * Validate customization hook.
     * 
     * @param context
     *                CustomizerContext
     * @param reportCustomizer
     *                ReportCustomizerImpl
     * @throws CustomizerSyntaxException
     * @throws CustomizerUserVisibleException
     */
    @Override
    public void validateCustomization(final CustomizerContext context,
	final ReportCustomizerImpl reportCustomizer)
	throws CustomizerSyntaxException, CustomizerUserVisibleException {
	super.validateCustomization(context, reportCustomizer);

	final QueryCustomizer queryCustomizer = reportCustomizer
	    .getQueryCustomizer();

	// Fixes the master view to the transition status view; customizeReport removes this control,
	// so the user never sets it.
	final String statusView = TransitionQueryViews.transitionStatusView.getKey();
	queryCustomizer.setConfigOption("masterControlViews",
	    new String[] { statusView });
    }

    /**
     * Customize secure query hook.
     * 
     * @param context
     *                CustomizerContext
     * @param secureQueryCustomizer
     *                SecureQueryCustomizer
     * @throws CustomizerException
     */
    @Override
    public void customizeSecureQuery(final CustomizerContext context,
	final SecureQueryCustomizer secureQueryCustomizer)
	throws CustomizerException {
	final ReportCustomizerImpl reportCustomizer = context
	    .getReportCustomizer();
	final QueryCustomizer queryCustomizer = reportCustomizer
	    .getQueryCustomizer();

	// Get the list of statuses to filter on.
	final List<String> statuses = new ArrayList<String>();
	// Gathers the status numbers of all three groups into one list. Each value is parsed and
	// reprinted, so "007" becomes "7", and any value that is not an integer is dropped.
	for (int i = 0; i < 3; ++i) {
	    final List<String> values = queryCustomizer
		.getConfigOption(statusConfigKey(i));
	    if (values != null) {
		for (final String value : values) {
		    try {
			final int statusNumber = Integer.parseInt(value);
			statuses.add(Integer.toString(statusNumber));
		    } catch (final NumberFormatException e) {
			// Non-numeric values are skipped.
		    }
		}
	    }
	}
	// If no numeric status was chosen, no clause is added and the query is not filtered by status.
	if (statuses.size() > 0) {
	    try {
		final QueryGenerator generator = context.getConn()
		    .getQueryGenerator();
		// Builds an IN clause on AST.status with the numbers as LONG parameters. The OR below
		// keeps every row whose AST.id_delta_status is positive, whatever its status.
		final String where = generator.buildInClause(
		    QueryGenerator.ParameterReplacementType.LONG, "AST.status", null,
		    statuses);

		// Filter on statuses or status deltas (should match *all*
		// status deltas.)
		secureQueryCustomizer.addAdditionalWhereClause(flatTransitionQuery.getName(),
		    "(" + where + " OR AST.id_delta_status > 0)");
	    } catch (final QuerySubstitutionException e) {
		// Substitution failures surface as a CustomizerException that carries the cause.
		throw new CustomizerException("Could not create status list", e);
	    }
	}
    }

    private String statusConfigKey(final int i) {
	// Turns the zero-based group index into a one-based key: 0 gives status1 and 2 gives status3.
	return "status" + (i + 1);
    }

    private String edgeConfigKey(final int i) {
	// Same one-based numbering as statusConfigKey, so edge1 pairs with status1.
	return "edge" + (i + 1);
    }

    /**
     * Label for the status control of group i. Indexes 0 to 2 have their own keys; any higher
     * index uses the nth key with the one-based number.
     */
    private String statusGroupLabel(final I18nResolver i18n, final int i) {
	if (i == 0) {
	    return i18n
		.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.statusGroup.first");
	} else if (i == 1) {
	    return i18n
		.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.statusGroup.second");
	} else if (i == 2) {
	    return i18n
		.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.statusGroup.third");
	} else {
	    return i18n
		.getText(
		    "com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.statusGroup.nth",
		    (i + 1));
	}
    }

    /**
     * Initial selection of each status control: group 1 starts with Open, group 2 with Closed, and
     * group 3 and any later index with nothing.
     */
    private String defaultStatus(final int i) {
	switch (i) {
	case 0:
	    return "Open";
	case 1:
	    return "Closed";
	case 2:
	    return thirdStatusDefault;
        default:
            return null;
	}
    }

    /** Customize report UI hook */
    @Override
    public void customizeReport(final CustomizerContext context,
	final ReportCustomizerImpl reportCustomizer) {
	super.customizeReport(context, reportCustomizer);

	final I18nResolver i18n = context.getI18nResolver();
	final ConfigCustomizerImpl configCustomizer = reportCustomizer
	    .getConfigCustomizer();

	// For each group, adds a multiselect status control and a first/last edge dropdown. Only group
	// 1's statuses are required. Group 1's edge defaults to first and the others default to last.
	for (int i = 0; i < 3; ++i) {
	    configCustomizer.addControl(statusConfigKey(i)).type("status")
		.label(statusGroupLabel(i18n, i))
		.multiselect(Boolean.valueOf(true)).defaultValue(defaultStatus(i))
		.group("statusGroup").required(i == 0);
	    configCustomizer
		.addControl(edgeConfigKey(i))
		.type("dropdown")
		.label(
		    i18n.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.transitionEdge.label"))
		.multiselect(Boolean.valueOf(false))
		.option("first",
		    i18n.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.transitionEdge.first"))
		.option("last",
		    i18n.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.transitionEdge.last"))
		.defaultValue((i == 0) ? "first" : "last").group("statusGroup")
		.required(false);
	    // Separator lines go only between groups, so none follows the third.
	    if (i != 2) {
		configCustomizer.addControl("line" + (i + 1)).type("line")
		    .group("statusGroup");
	    }
	}

	// We handle the master views implicitly in this type of report.
	configCustomizer.removeControl("masterControlViews");

	// This report doesn't support optional data views.
	configCustomizer.removeControl("optionalDataViews");

	// The values in this report are always issue counts, so the end user
	// can't customize the calculations.
	configCustomizer.removeControl("calculatedValuesList");

    }

    /** Groups issues by reporting period. */
    private Map<ReportAggregationPeriod, CountAndIssueList> groupIssuesByPeriod(
	final ResultCustomizerImpl resultCustomizer,
	final Map<String, Date> issueEntryDates) {
	final Map<ReportAggregationPeriod, CountAndIssueList> countsByPeriod = new HashMap<ReportAggregationPeriod, CountAndIssueList>();

	for (final Map.Entry<String, Date> element : issueEntryDates.entrySet()) {
	    final String issueKey = element.getKey();
	    final Date enterDate = element.getValue();

	    // Each issue lands in the period that contains its entry date. For example, three issues
	    // entering in period P1 and one in P3 give P1 a count of 3 and P3 a count of 1, with no
	    // map entry for P2.
	    final ReportAggregationPeriod period = resultCustomizer
		.getAggregationPeriodFromDate(enterDate);
	    CountAndIssueList countAndIssues = countsByPeriod.get(period);
	    if (countAndIssues == null) {
		countAndIssues = new CountAndIssueList();
		countsByPeriod.put(period, countAndIssues);
	    }
	    countAndIssues.incrementCount();
	    countAndIssues.addIssue(issueKey);
	}

	return countsByPeriod;
    }

    /** Converts the given status numbers to status names. */
    private List<String> toStatusNames(final ResultCustomizerImpl resultCustomizer,
	final List<String> statusNumbers) {
	final List<String> statusNames = new ArrayList<String>();
	for (final String statusNumber : statusNumbers) {
	    // The config stores status numbers while matrix rows hold status names, so each number is
	    // converted before rows are matched.
	    statusNames.add(resultCustomizer.getStatusFromNumber(statusNumber));
	}
	return statusNames;
    }

    /** Checks whether the report shows cumulative values. */
    private boolean isCumulativeReport(final ResultCustomizerImpl resultCustomizer) {
	boolean isCumulative = false;
	final String valuesType = resultCustomizer
	    .getSingleConfigOption("reportValuesType");
	// An empty values type leaves the report non-cumulative. An unknown key is logged and also
	// leaves it non-cumulative rather than failing the report.
	if (!StringUtils.isEmpty(valuesType)) {
	    try {
		isCumulative = DataViewValuesType.valueOfKey(valuesType) == DataViewValuesType.CUMULATIVE;
	    } catch (final Exception e) {
		logger.error("Invalid data view values type: '" + valuesType
		    + "': " + e);
	    }
	}

	return isCumulative;
    }

    /**
     * Final report customization hook.
     * 
     * @param context
     *                CustomizerContext
     * @param reportCustomizer
     *                ReportCustomizerImpl
     * @throws CustomizerUserVisibleException
     */
    @Override
    @SneakyThrows
    public void finishCustomization(final CustomizerContext context,
	final ReportCustomizerImpl reportCustomizer) {
	super.finishCustomization(context, reportCustomizer);

	final I18nResolver i18n = context.getI18nResolver();
	final ResultCustomizerImpl resultCustomizer = reportCustomizer
	    .getResultCustomizer();
	final QueryResult queryResult = resultCustomizer.getQueryResultSet()
	    .getPrimaryQueryResult();
	final boolean isCumulative = isCumulativeReport(resultCustomizer);

	// Get column references.
	final Matrix matrix = resultCustomizer.getMatrix();
	final DataColumn issueColumn = matrix.getIssueColumn();
	// These columns are found by their translated header texts, not by fixed keys.
	final DataColumn statusEnterDateColumn = resultCustomizer.getColumn(i18n
	    .getText("com.syverix.dataplane.builtin.reports.column.TimeEnterState"));
	final DataColumn statusColumn = resultCustomizer
	    .getColumn(i18n
		.getText("com.syverix.dataplane.common.statushistorical"));

	// Get status groups.
	final List<StatusGroup> statusGroups = new ArrayList<StatusGroup>();
	// Builds up to three groups from the config. An empty group 2 or 3 is skipped, while an empty
	// group 1 stops the report with a user-visible error.
	for (int i = 0; i < 3; ++i) {
	    final List<String> statuses = toStatusNames(
		resultCustomizer, resultCustomizer.getConfigOption(statusConfigKey(i)));
	    if (statuses.size() > 0) {
		final String edge = resultCustomizer
		    .getSingleConfigOption(edgeConfigKey(i));
		// The edge option decides between first-time and last-time counting; any value other than
		// "first" means last.
		statusGroups.add(new StatusGroup(context.getI18nResolver(),
		    statuses, edge.equals("first")));
	    } else if (i == 0) {
		throw new CustomizerUserVisibleException(
		    i18n.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.error.noValueSuppliedForFirstGroup"));
	    }
	}

	// Verify that all the status sets aren't overlapping.
	final Set<String> statusSetsJoin = new HashSet<>();
	// If a status appears in two groups, the union is smaller than the summed sizes. Groups {Open,
	// Reopened} and {Closed, Open} sum to 4 but join to 3, so the report is rejected.
	int count = 0;
	for (final StatusGroup statusGroup : statusGroups) {
	    statusSetsJoin.addAll(statusGroup.getStatuses());
	    count += statusGroup.getStatuses().size();
	}
	if (statusSetsJoin.size() != count) {
	    throw new CustomizerUserVisibleException(
		i18n.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.error.duplicateStatusesInGroups"));
	}

	// Organize the issues by matching status.
	final Map<String, String> lastStatusCache = new HashMap<>();
	for (int row = 0; row < matrix.rowCount(); ++row) {
	    final String issueKey = (String) matrix.getValue(row, issueColumn);
	    final Date statusEnterDate = (Date) matrix.getValue(row,
		statusEnterDateColumn);
	    final String status = (String) matrix.getValue(row, statusColumn);
	    final String cachedStatus = lastStatusCache.get(issueKey);
	    if ((status != null)
		&& ((cachedStatus == null) || (!cachedStatus.equals(status)))) {
		lastStatusCache.put(issueKey, status);
		for (final StatusGroup statusGroup : statusGroups) {
		    if (statusGroup.getStatuses().contains(status)) {
			final Map<String, Date> issueEntryDates = statusGroup
			    .getIssueEntryDates();
			// A first-time group keeps the date from the first matching row for an issue, while a
			// last-time group overwrites it. An issue matching on row A and then row B therefore
			// records A's date or B's date respectively.
			if (!statusGroup.isFirstTime()
			    || !issueEntryDates.containsKey(issueKey)) {
			    issueEntryDates.put(issueKey, statusEnterDate);
			}
		    }
		}
	    }
	}

	// Group by reporting periods.
	for (final StatusGroup group : statusGroups) {
	    // Periods are grouped only after every row is placed, because a last-time group can still
	    // move an issue's date until the final row.
	    group.setCountsByPeriod(groupIssuesByPeriod(
		resultCustomizer, group.getIssueEntryDates()));
	    // Resets the running total so each group's cumulative column starts from zero.
	    group.setCumulativeCount(0);
	}

	// Create our new matrix for the results.
	final Matrix newMatrix = new MatrixImpl(16);
	// Column order is the time period columns, then one delta column per group, then, for
	// cumulative reports, one running-total column per group in the same group order.
	newMatrix.addColumn(resultCustomizer.createTimePeriodColumns());
	for (final StatusGroup group : statusGroups) {
	    newMatrix.addColumn(group.getDeltaColumn());
	}
	if (isCumulative) {
	    for (final StatusGroup group : statusGroups) {
		newMatrix.addColumn(group.getCumulativeDeltaColumn());
	    }
	}

	// Copy grouped entries to the report matrix.
	for (final ReportAggregationPeriod reportPeriod : resultCustomizer
	    .getReportAggregationPeriods()) {
	    // One row per reporting period, including periods with no entries, whose count is 0.
	    final int newRow = newMatrix.addRow();
	    newMatrix.setRow(newRow, reportPeriod.getPeriodComponents());
	    for (final StatusGroup statusGroup : statusGroups) {
		final CountAndIssueList countAndIssues = statusGroup
		    .getCountsByPeriod().get(reportPeriod);
		final long issueCount = (countAndIssues != null) ? countAndIssues
		    .getCount() : 0L;
		newMatrix.setValue(newRow, statusGroup.getDeltaColumn(),
		    Long.valueOf(issueCount));
		if (isCumulative) {
		    // Periods are visited in the order getReportAggregationPeriods returns them, so counts
		    // 3, 0 and 2 become running totals 3, 3 and 5.
		    statusGroup.addToCumulativeCount(issueCount);
		    newMatrix.setValue(newRow,
			statusGroup.getCumulativeDeltaColumn(),
			Long.valueOf(statusGroup.getCumulativeCount()));
		}
		// Drilldown issue lists are attached to the delta cell, in cumulative reports too, and
		// only for periods that had entries.
		if ((countAndIssues != null) && (countAndIssues.getIssueList() != null)) {
		    newMatrix.setMetadata(newRow, statusGroup.getDeltaColumn(),
			"drilldown", countAndIssues.getIssueList());
		}
	    }
	}

	// Install the new matrix into the result customizer.
	resultCustomizer.setMatrix(newMatrix);

	// Add the series datasource definitions.
	final RenderCustomizerImpl renderCustomizer = reportCustomizer
	    .getRenderCustomizer();
	final ChartDataSourceCustomizer dsCustomizer = renderCustomizer
	    .getDataSourceCustomizer();
	final List<String> intervalsDescr = new ArrayList<>();
	for (final StatusGroup group : statusGroups) {
	    // Cumulative reports plot the running-total column but bind the label to the delta column
	    // with a "+" prefix; other reports plot and label the delta column with no prefix.
	    final ColumnBinding label = new ColumnBinding(
		(isCumulative) ? "+" : "", group.getDeltaColumn());
	    dsCustomizer.addSeriesColumn(
		(isCumulative) ? group.getCumulativeDeltaColumn()
		    : group.getDeltaColumn(), null, group.getDeltaColumn(),
		label);
	    // Builds one sentence per group from the edge wording, singular or plural status wording
	    // and the statuses joined with "/". Because the statuses sit in a hash set, their order in
	    // the sentence is not fixed.
	    String text = (group.isFirstTime()) ? i18n
		.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.entered.firstTimeEntered")
		: i18n.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.entered.lastTimeEntered");
	    text += " "
		+ i18n.getText((group.getStatuses().size() > 1) ? "com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.pluralStatuses"
		    : "com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.singularStatus");
	    intervalsDescr.add(text + " "
		+ StringUtils.join(group.getStatuses(), "/"));
	}

	// Persist context variables that are needed for other customization
	// hooks.
	reportCustomizer.setPersistedValue("statusGroups",
	    intervalsDescr);
	// initCustomization and getAdditionalDescription read both persisted values, so they depend on
	// this step having stored them.
	reportCustomizer.setPersistedValue(
	    "isCumulativeValuesReport",
	    Boolean.valueOf(isCumulative));

	// Transform the date columns of the primary query result.
	queryResult.setTransformDateColumns(true);
    }

    /** Initial report customization hook */
    @Override
    public void initCustomization(final CustomizerContext context) {
	super.initCustomization(context);

	final I18nResolver i18n = context.getI18nResolver();
	final ReportCustomizerImpl reportCustomizer = context
	    .getReportCustomizer();
	final RenderCustomizerImpl renderCustomizer = reportCustomizer
	    .getRenderCustomizer();

	// Reads the flag persisted by finishCustomization to choose the range axis title. The axis
	// starts at zero because the values are issue counts.
	final boolean isCumulative = ((Boolean) reportCustomizer.getPersistedValue(
		    "isCumulativeValuesReport")).booleanValue();
	final String labelText = isCumulative ? i18n
	    .getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.rangeAxisTitle.cumulative")
	    : i18n
		.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.rangeAxisTitle");
	renderCustomizer.chart().axis("range").min(0.0)
	    .name(labelText);
    }

    /** Get Descriptions */
    @Override
    public String getAdditionalDescription(final ReportRenderState renderState,
	final ReportDescriptor reportDescriptor,
	final CustomizerContext context) {
	final I18nResolver i18n = renderState.getI18nResolver();
	final ReportCustomizerImpl reportCustomizer = context
	    .getReportCustomizer();

	// Localized separator between group sentences, followed by a space.
	final String itemSeparator = i18n
	    .getText("com.syverix.dataplane.reportDescription.itemSeparator")
	    + " ";
	// Localized word placed, with surrounding spaces, before the last group sentence.
	final String finalAnd = " "
	    + i18n
		.getText("com.syverix.dataplane.reportDescription.finalAnd")
	    + " ";
	@SuppressWarnings("unchecked")
	final List<String> timeIntervals = (List<String>) reportCustomizer
	    .getPersistedValue("statusGroups");
	final boolean isCumulative = ((Boolean) reportCustomizer.getPersistedValue(
		    "isCumulativeValuesReport")).booleanValue();
	// Chooses the opening wording for cumulative or per-period data from the flag persisted by
	// finishCustomization.
	final String valuesType = isCumulative ? i18n
	    .getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.data.cumulative")
	    + " "
	    : i18n
		.getText("com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.data")
		+ " ";
	// Puts the data wording in front of the group sentences persisted by finishCustomization,
	// which are passed with the item separator and the final-and word.
	return valuesType
	    + ReportDescriptionBuilder.joinWithSeparators("", "", itemSeparator,
		finalAnd, timeIntervals);
    }
}
