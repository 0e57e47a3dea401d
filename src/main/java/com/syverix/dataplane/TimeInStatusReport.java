package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ConfigCustomizerImpl;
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
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixAggregateAverage;
import com.syverix.dataplane.query.result.MatrixAggregateCount;
import com.syverix.dataplane.query.result.MatrixAggregateFunction;
import com.syverix.dataplane.query.result.MatrixAggregateNone;
import com.syverix.dataplane.query.result.MatrixAggregateSumDouble;
import com.syverix.dataplane.query.result.MatrixImpl;
import com.syverix.dataplane.query.result.MatrixSortDef;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.ParsedDateRange;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Reports amount of time spent in each selected group of statuses.
 */
public class TimeInStatusReport extends AbstractDataplaneReport
{
  // Logging
  private static final Logger LOG = LoggerFactory.getLogger(TimeInStatusReport.class);

  public TimeInStatusReport()
  {
    // Lists the report under both the advanced and lifecycle keywords. The last argument is the
    // thumbnail resource.
    super("reportKey.timeInStatusReport",
          new I18nKey("com.syverix.dataplane.builtin.reports.TimeInStatusReport.name"),
          new I18nKey("com.syverix.dataplane.builtin.reports.TimeInStatusReport.summary"),
          new I18nKey("com.syverix.dataplane.builtin.reports.TimeInStatusReport.description"),
          new I18nKey("com.syverix.dataplane.builtin.reports.TimeInStatusReport.usage"),
          new I18nKey("com.syverix.dataplane.builtin.reports.TimeInStatusReport.shortDescription"),
          Arrays.asList("advanced", "lifecycle"), null, null, null, new AppWebResource("com.syverix.dataplane:builtInReports",
                                                                                   "TimeInStatusReport/reportThumbnail.png"));
  }


  /**
   * Customize the security query.  Restricts the changes and the issues to the configured date range.
   */
  @Override
  public void customizeSecureQuery(CustomizerContext context,
                                   SecureQueryCustomizer secureQueryInfo) throws CustomizerException
  {
    // Base clauses are set first; the two clauses below only narrow them.
    super.customizeSecureQuery(context, secureQueryInfo);

    // Add time range criteria
    ParsedDateRange parsedDateRange = ((QueryConfig) secureQueryInfo.getQueryConfigs().get(0)).getParsedDateRange();

    // The cast assumes the first query config is a QueryConfig. Both bounds are inclusive, so a
    // change made exactly at either end of the range is kept.
    secureQueryInfo.addAdditionalWhereClause(AbstractDataplaneReport.flatTransitionQuery.getName(),
                                             "JIC.created >= [DATE:" + parsedDateRange.getDateFromSql() +
                                                             "] AND JIC.created <= [DATE:" +
                                                             parsedDateRange.getDateToSql() + "]");

    // Only include issues created during this date range
    secureQueryInfo.addAdditionalWhereClause(FlatCurrentReport.flatCurrentQuery.getName(),
                                             "JI.created >= [DATE:" + parsedDateRange.getDateFromSql() +
                                                             "] AND JI.created <= [DATE:" +
                                                             parsedDateRange.getDateToSql() + "]");
  }


  /**
   * Set the views and the chart format used by the query.
   */
  @Override
  public void validateCustomization(CustomizerContext context,
                                    ReportCustomizerImpl reportCustomizer) throws CustomizerSyntaxException,
                                                                                  CustomizerUserVisibleException
  {
    super.validateCustomization(context, reportCustomizer);

    final I18nResolver i18nResolver = context.getI18nResolver();

    QueryCustomizer queryCustomizer = reportCustomizer.getQueryCustomizer();

    // Transition status and created always come first because finishCustomization reads the
    // historical status and Created columns. The user's segmentation views follow.
    List<String> masterControlViews = new ArrayList<String>();
    masterControlViews.add(TransitionQueryViews.transitionStatusView.getKey());
    masterControlViews.add(OptionalDataViews.createdView.getKey());
    masterControlViews.addAll(queryCustomizer.getConfigOption("segmentation"));
    // Overwrites any user value. customizeReport removes this control so it cannot be edited.
    queryCustomizer.setConfigOption("masterControlViews", masterControlViews);

    // Always use a line chart
    queryCustomizer.setConfigOption("reportChartFormat", DataViewFormat.LINE_CHART.getKey());
  }


  /**
   * Customize the report user interface configuration.
   */
  @Override
  public void customizeReport(CustomizerContext context,
                              ReportCustomizerImpl reportCustomizer)
  {
    super.customizeReport(context, reportCustomizer);

    final I18nResolver i18nResolver = context.getI18nResolver();
    ConfigCustomizerImpl config = reportCustomizer.getConfigCustomizer();

    // Historical status and Created are excluded because masterControlViews always includes them
    // already.
    config.addControl("segmentation")
          .type("columns")
          .label(i18nResolver.getText("com.syverix.dataplane.configoption.grouping"))
          .multiselect(true)
          .excludeOption(i18nResolver.getText("com.syverix.dataplane.common.statushistorical"))
          .excludeOption(i18nResolver.getText("com.syverix.dataplane.builtin.reports.column.Created"));

    // Add three groups of statuses
    config.addControl("status1")
          .type("status")
          .label(i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.statusGroup.first"))
          .multiselect(true)
          .defaultValue("Open")
          .group("statusGroup")
          .required(true);

    // Unlike status1, this group is optional. An empty selection is dropped by addStatusGroup.
    config.addControl("status2")
          .type("status")
          .label(i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.statusGroup.second"))
          .multiselect(true)
          .group("statusGroup")
          .defaultValue("In Progress");

    config.addControl("status3")
          .type("status")
          .label(i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.statusGroup.third"))
          .multiselect(true)
          .group("statusGroup")
          .defaultValue("Closed");

    // Remove controls we don't want the user to configure
    config.removeControl("masterControlViews");
    config.removeControl("optionalDataViews");
    // validateCustomization always forces the line chart, so this control would have no effect.
    config.removeControl("reportChartFormat");

    // Hide the report values type.
    config.removeControl("reportValuesType");
  }


  /**
   * Helper to map the given list of numbers onto a list of status names
   */
  private List<String> mapStatusNames(ResultCustomizerImpl resultCustomizer, List<String> statusIds)
  {
    // Keeps the order of the ids and returns one name per id. An empty id list gives an empty
    // list, which addStatusGroup treats as an unused group.
    List<String> statuses = new ArrayList<String>();
    for (String id : statusIds)
    {
      statuses.add(resultCustomizer.getStatusFromNumber(id));
    }
    return statuses;
  }


  /**
   * A group of statuses with its label, its average hours column and its issue count column.
   */
  static class StatusGroup
  {
    /**
     * The list is held as passed, not copied.
     */
    private List<String> statuses;
    /**
     * Label and both columns stay null until finishCustomization sets them. The issue column is
     * set only after longView's rows are built.
     */
    private String label;
    private DataColumn averageColumn;
    private DataColumn issuesColumn;

    public StatusGroup(List<String> status)
    {
      this.statuses = status;
    }

    public List<String> getStatuses()
    {
      return statuses;
    }

    public String getLabel()
    {
      return label;
    }

    public void setLabel(String label)
    {
      this.label = label;
    }

    public DataColumn getAverageColumn()
    {
      return averageColumn;
    }

    public void setAverageColumn(DataColumn avgIssuesColumn)
    {
      this.averageColumn = avgIssuesColumn;
    }

    public DataColumn getIssuesColumn()
    {
      return issuesColumn;
    }

    public void setIssuesColumn(DataColumn issuesColumn)
    {
      this.issuesColumn = issuesColumn;
    }
  }

  /**
   * Adds a status group for the statuses configured under the given key.
   */
  private void addStatusGroup(ResultCustomizerImpl resultCustomizer,
                              List<StatusGroup> statusGroups,
                              String key)
  {
    // Groups are appended only when non-empty, so list positions need not match status1..status3.
    // A blank status2 makes status3 the second group.
    List<String> rawStatuses = resultCustomizer.getConfigOption(key);
    List<String> statuses = mapStatusNames(resultCustomizer, rawStatuses);
    if (statuses.size() == 0)
    {
      // Skip empty group.
      return;
    }
    StatusGroup group = new StatusGroup(statuses);
    statusGroups.add(group);
  }


  /**
   * An aggregate for the distinct issues of each status group.  For every group it writes the number of distinct
   * issues with time in that group to the group's issue column and stores the sorted, comma separated issue list as
   * drilldown metadata.
   */
  static class DistinctValueAggregate implements MatrixAggregateFunction
  {
    /**
     * Must be the same group objects whose issue columns are already set, since aggregate writes
     * into them.
     */
    private List<StatusGroup> groups;

    public DistinctValueAggregate(List<StatusGroup> groups)
    {
      this.groups = groups;
    }

    @Override
    public Comparable<?> aggregate(Matrix matrix,
                                   DataColumn sourceColumn,
                                   int startSourceRowIndex,
                                   int endSourceRowIndex,
                                   Matrix destMatrix,
                                   DataColumn destColumn,
                                   int destRowIndex)
    {
      // Runs once per destination row and writes every group's count and drilldown itself. That is
      // why only one instance is registered, on the issue key column.
      for (StatusGroup group : groups)
      {
        Set<String> issues = new HashSet<String>();

        for (int i = startSourceRowIndex; i < endSourceRowIndex; i++)
        {
          // Only include issues with a non-zero average time value in this status group for this row
          Number numVal = matrix.getNumberValue(i, group.getAverageColumn());
          // !(x > 0) rejects NaN as well as zero, so an issue that spent no time in the group is
          // not counted. Example: rows A-1 at 2.0 hours and A-2 at 0 give a count of 1.
          if (numVal == null || !(numVal.doubleValue() > 0))
          {
            continue;
          }

          Comparable<?> val = matrix.getValue(i, sourceColumn);
          if (val != null)
          {
            // The set makes an issue that appears on several source rows count once.
            issues.add(val.toString());
          }
        }

        // Sort the list of issues
        List<String> sortedIssues = new ArrayList<String>(issues);
        // Orders keys with Jira's issue key comparator rather than plain string order.
        Collections.sort(sortedIssues, KeyComparator.COMPARATOR);

        // Set the list as a comma separated string
        String issueString = StringUtils.join(sortedIssues, ", ");
        // The count is a Long. A group with no qualifying issue writes 0 and an empty drilldown
        // string.
        destMatrix.setValue(destRowIndex, group.getIssuesColumn(), Long.valueOf(sortedIssues.size()));

        // The issue list is stored as drilldown metadata
        destMatrix.setMetadata(destRowIndex, group.getIssuesColumn(), "drilldown", issueString);
      }

      // The values are written directly to the issue columns of the groups
      return null;
    }

    @Override
    public DataColumnType getResultColumnType(DataColumnType sourceDataType)
    {
      // The result column keeps the source column's type.
      return sourceDataType;
    }
  }


  /**
   * Build the time in status matrix: one row per status entry, aggregated by period and by the segmentation columns.
   */
  @Override
  @SneakyThrows
  public void finishCustomization(CustomizerContext context,
                                  ReportCustomizerImpl reportCustomizer)
  {
    super.finishCustomization(context, reportCustomizer);

    final I18nResolver i18nResolver = context.getI18nResolver();
    ResultCustomizerImpl resultCustomizer = reportCustomizer.getResultCustomizer();

    // Finalize the matrix.  These columns are excluded from the results at the end.
    Matrix matrix = resultCustomizer.getMatrix();
    DataColumn issueKeyColumn = matrix.getIssueColumn();
    // Columns are found by their localized names, so these texts must match the names of the
    // columns the views produce.
    DataColumn issueIdColumn = resultCustomizer.getColumn(i18nResolver.getText("com.syverix.dataplane.builtin.reports.column.IssueID"));
    DataColumn enterStateTimeColumn = resultCustomizer.getColumn(i18nResolver.getText("com.syverix.dataplane.builtin.reports.column.TimeEnterState"));
    DataColumn exitStateTimeColumn = resultCustomizer.getColumn(i18nResolver.getText("com.syverix.dataplane.builtin.reports.column.TimeExitState"));
    DataColumn statusColumn = resultCustomizer.getColumn(i18nResolver.getText("com.syverix.dataplane.common.statushistorical"));
    DataColumn createdColumn = resultCustomizer.getColumn(i18nResolver.getText("com.syverix.dataplane.builtin.reports.column.Created"));

    // Add status groups
    List<StatusGroup> statusGroups = new ArrayList<StatusGroup>();
    // Call order fixes the order of groups, chart series and description items.
    addStatusGroup(resultCustomizer, statusGroups, "status1");
    addStatusGroup(resultCustomizer, statusGroups, "status2");
    addStatusGroup(resultCustomizer, statusGroups, "status3");

    // Verify the group requirements
    if (statusGroups.size() == 0)
    {
      // This is specified as a required argument so should never happen.
      throw new CustomizerUserVisibleException(i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.error.noValueSuppliedForFirstGroup"));
    }
    // A status in two groups, or twice in one group, is rejected. Example: [Open, In Progress] and
    // [In Progress] give 2 unique statuses out of 3. statusToGroupMap can send each status to only
    // one group.
    Set<String> uniqueStatuses = new HashSet<String>();
    int origStatusCount = 0;
    for (StatusGroup group : statusGroups)
    {
      uniqueStatuses.addAll(group.getStatuses());
      origStatusCount += group.getStatuses().size();
    }
    if (uniqueStatuses.size() != origStatusCount)
    {
      throw new CustomizerUserVisibleException(i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.error.duplicateStatusesInGroups"));
    }

    // Map each status onto its corresponding group so we can add to the group average column when needed
    Map<String, StatusGroup> statusToGroupMap = new HashMap<String, StatusGroup>();

    // By default, include the generated time columns, the issue ID and the issue key in the aggregated results.
    List<DataColumn> keepColumns = new ArrayList<DataColumn>();
    keepColumns.add(issueIdColumn);
    keepColumns.add(issueKeyColumn);

    // Add the time in column.
    for (StatusGroup group : statusGroups)
    {
      String label = StringUtils.join(group.getStatuses(), ", ");
      group.setLabel(label);

      // Add the aggregated average hours column
      DataColumn avgHoursCol = resultCustomizer.addColumn(label + " " + i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.averageHoursColumnSuffix"), DataColumnType.HOURS);
      group.setAverageColumn(avgHoursCol);
      keepColumns.add(avgHoursCol);

      // Map each individual status to the group so we can increment totals as needed
      for (String stat : group.getStatuses())
      {
        // Relies on the duplicate check above; a repeated status would otherwise end up in the
        // later group only.
        statusToGroupMap.put(stat, group);
      }
    }

    // Use the current time for entries that have not exited the status.
    long currentTime = new Date().getTime();

    // Produce a second matrix with only the columns for which we should return data.
    Matrix longView = new MatrixImpl(16);
    // longView gets the same columns as matrix but no rows; rows are added below.
    longView.addColumn(matrix.getColumns());

    // Add the time period columns
    List<DataColumn> timePeriodCols = resultCustomizer.createTimePeriodColumns();
    // Period columns are added after the copied columns, then prepended to keepColumns so they
    // lead the result.
    longView.addColumn(timePeriodCols);

    // Make sure that the report aggregation columns are included in the result matrix, at the beginning.
    keepColumns.addAll(0, timePeriodCols);

    // Sort by creation date and issue ID
    MatrixSortDef createDateSDef = matrix.createMatrixSortDef(createdColumn, DataColumnSortOrder.ASCENDING);
    // The created-date order lets the ghost-row loop walk aggregationPeriods only forward, in step
    // with the rows. Issue ID keeps one issue's rows together.
    MatrixSortDef issueIdSDef = matrix.createMatrixSortDef(issueIdColumn, DataColumnSortOrder.ASCENDING);
    matrix.sort(createDateSDef, issueIdSDef);

    // Create a row for each row of the original matrix.  Also create "ghost" rows for time periods that have no data
    int periodRowCount = 0;

    // Aggregation periods that come before the period of the current row get a row of their own in longView.
    List<ReportAggregationPeriod> aggregationPeriods = resultCustomizer.getReportAggregationPeriods();

    // Start iterating through to add statistics
    for (int i = 0; i < matrix.rowCount(); i++)
    {
      // Skip values that are not part of the statuses we are aggregating
      String status = (String) matrix.getValue(i, statusColumn);
      Date createDate = (Date) matrix.getValue(i, createdColumn);
      StatusGroup group = statusToGroupMap.get(status);

      // Rows whose status is in no group, or that were created outside the range, get no row in
      // longView and add no time.
      if (group == null || !resultCustomizer.isDateWithinRange(createDate))
      {
        continue;
      }

      // Rows are bucketed by the issue's creation date, not by when the status was entered.
      ReportAggregationPeriod aggregatePeriod = resultCustomizer.getAggregationPeriodFromDate(createDate);

      // Calculate time spent in the state.  This is milliseconds
      long enterTime = ((Date) matrix.getValue(i, enterStateTimeColumn)).getTime();
      // Every kept row must have an enter time. A missing exit time means the issue is still in
      // the status.
      Date exitDate = (Date) matrix.getValue(i, exitStateTimeColumn);
      // currentTime is read once before the loop, so every open entry is measured to the same
      // instant.
      long exitTime = exitDate != null ? exitDate.getTime() : currentTime;
      long timeSpent = exitTime - enterTime;

      // Here, check period compared to aggregation period.  If it's past it, add in additional period rows.  This
      // assumes the matrix is sorted by creation date.
      while (periodRowCount < aggregationPeriods.size() &&
             aggregatePeriod.compareTo(aggregationPeriods.get(periodRowCount)) >= 0)
      {
        // A period strictly before the row's period gets a ghost row holding only period columns.
        // The row's own period only advances the index, since the real row covers it. Example:
        // periods P1, P2, P3 and a first row in P3 add ghost rows for P1 and P2, leaving the index
        // at 3.
        if (aggregatePeriod.compareTo(aggregationPeriods.get(periodRowCount)) > 0)
        {
          // Set the row index to the new row we add to the longView
          int addedRow = longView.addRow();
          resultCustomizer.writeAggregationPeriodComponentsToColumns(longView,
                                                                     addedRow,
                                                                     aggregationPeriods.get(periodRowCount));
        }
        periodRowCount++;
      }

      // Start the summarizing row.  Copy the original fields and all the segmented data, then set the hours in status
      // group into the appropriate column.
      int newRow = longView.addRow();
      // Copies the source row's values. Other groups' hour columns stay empty on this row.
      longView.setRow(newRow, matrix.getRow(i));

      // Milliseconds to hours in double arithmetic, so fractions are kept. Example: 12,600,000 ms
      // gives 3.5 hours.
      double hours = timeSpent / 60.0 / 60.0 /1000.0;
      longView.setValuePermissive(newRow, group.getAverageColumn(), hours);

      // Reset the time period columns to the aggregated period
      resultCustomizer.writeAggregationPeriodComponentsToColumns(longView, newRow, aggregatePeriod);
    }

    // Set the remaining period rows, that are beyond the data in the original matrix.
    while (periodRowCount < aggregationPeriods.size())
    {
      // Set the row index to the new row we add to the longView
      int addedRow = longView.addRow();
      // Periods after the last kept row, or every period when no row was kept, still get a row so
      // they appear in the chart.
      resultCustomizer.writeAggregationPeriodComponentsToColumns(longView,
                                                                 addedRow,
                                                                 aggregationPeriods.get(periodRowCount));
      periodRowCount++;
    }

    // Add the issue count columns
    for (StatusGroup group : statusGroups)
    {
      String label = group.getLabel();
      // Created directly rather than through addColumn. Its cells stay empty until
      // DistinctValueAggregate fills them in the final aggregation.
      DataColumn issuesColumn = new DataColumn(label + " " + i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.issuesColumnSuffix"),
                                               DataColumnType.ISSUE_COUNT);
      group.setIssuesColumn(issuesColumn);
      longView.addColumn(issuesColumn);
      keepColumns.add(issuesColumn);
    }

    // Add the segmented columns
    List<String> segmentViewNames = resultCustomizer.getConfigOption("segmentation");
    List<DataColumn> segmentationColumns = new ArrayList<DataColumn>();
    for (String viewName : segmentViewNames)
    {
      // Looked up by the same view names that were added to masterControlViews.
      segmentationColumns.add(resultCustomizer.getColumnFromViewName(viewName));
    }
    // Trimming drops status, dates and other columns, so rows that differ only in them become
    // identical except for the hours.
    keepColumns.addAll(segmentationColumns);

    // This second matrix contains only the columns required to produce statistics.  Trim out the columns we don't need.
    longView.trimToColumns(keepColumns);

    // First aggregation: sum the hours of rows that share the values of all other columns
    Map<DataColumn, MatrixAggregateFunction> aggregateFunctions = new HashMap<DataColumn, MatrixAggregateFunction>();
    // null marks a grouping column; only the hour columns get a function. Because issue ID and key
    // stay, each issue gets one row per period and segment. Example: two visits to Open of 2 and 3
    // hours become 5 hours for that issue.
    for (DataColumn col : longView.getColumns())
    {
      aggregateFunctions.put(col, null);
    }

    // Aggregate the average time in hours columns
    for (StatusGroup group : statusGroups)
    {
      aggregateFunctions.put(group.getAverageColumn(), MatrixAggregateSumDouble.INSTANCE);
    }

    // Aggregate all rows together when necessary
    Matrix aggregated = longView.aggregate(context.getCurrentUserTimeZone(), aggregateFunctions);

    // Aggregate to a single row for each aggregation period and the segmented columns
    Map<DataColumn, MatrixAggregateFunction> finalAggFunctions = new HashMap<DataColumn, MatrixAggregateFunction>();
    for (DataColumn col : timePeriodCols)
    {
      finalAggFunctions.put(col, null);
    }
    for (StatusGroup group : statusGroups)
    {
      DataColumn averageCol = group.getAverageColumn();
      // A total over averages would not be meaningful, so totals are turned off for these columns.
      averageCol.disableTotalCalculation();
      // Averages the per-issue sums, so each issue weighs the same however often it entered the
      // group. Example: issue sums of 5 and 3 hours give 4.
      finalAggFunctions.put(averageCol, MatrixAggregateAverage.INSTANCE);
      // These values come from DistinctValueAggregate, not from this column's own function.
      finalAggFunctions.put(group.getIssuesColumn(), MatrixAggregateNone.INSTANCE);
    }
    // Count the issue IDs and build the distinct issue lists from the issue keys
    finalAggFunctions.put(issueIdColumn, MatrixAggregateCount.INSTANCE);
    // One instance fills the issue columns of all groups from the issue keys.
    finalAggFunctions.put(issueKeyColumn, new DistinctValueAggregate(statusGroups));
    for (DataColumn col : segmentationColumns)
    {
      finalAggFunctions.put(col, null);
    }

    // Re-sort the data so that it will be aggregated by the aggregation period and segmentation columns
    List<MatrixSortDef> sortColumns = new ArrayList<MatrixSortDef>();
    // Sorted by period and then by segmentation, so rows to be merged are adjacent for the final
    // aggregation.
    for (DataColumn col : timePeriodCols)
    {
      sortColumns.add(aggregated.createMatrixSortDef(col, DataColumnSortOrder.ASCENDING));
    }
    for (DataColumn col : segmentationColumns)
    {
      sortColumns.add(aggregated.createMatrixSortDef(col, DataColumnSortOrder.ASCENDING));
    }
    aggregated.sort(sortColumns);

    // Perform the final aggregation.
    Matrix periodMatrix = aggregated.aggregate(context.getCurrentUserTimeZone(), finalAggFunctions);

    // Remove columns we no longer need.
    periodMatrix.removeColumn(issueKeyColumn);
    // Issue ID and key only fed the counts and drilldowns, so they are dropped from the shown
    // result.
    periodMatrix.removeColumn(issueIdColumn);

    // Set the matrix
    resultCustomizer.setMatrix(periodMatrix);

    // Configure the matrix columns so that we can generate charts
    resultCustomizer.getQueryResultSet().getPrimaryQueryResult().setTransformDateColumns(true);
    // One series per group: its hours as values, paired with its issue column.
    for (StatusGroup group : statusGroups)
    {
      reportCustomizer.addSeriesColumn(group.getAverageColumn(),
                                       group.getLabel(),
                                       group.getIssuesColumn(),
                                       DataColumnType.STATUS);
    }
    reportCustomizer.addSeriesSegmentColumns(segmentationColumns);

    // Store metadata for generating the description
    List<String> statGroupLabels = new ArrayList<String>();
    for (StatusGroup group : statusGroups)
    {
      String key;
      // More than one status selects the plural text. These keys are shared with
      // IssuesEnteringStatusByDateReport.
      if (group.getStatuses().size() > 1)
      {
        key = "com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.pluralStatuses.withIn";
      }
      else
      {
        key = "com.syverix.dataplane.builtin.reports.IssuesEnteringStatusByDateReport.description.singularStatus.withIn";
      }
      // Statuses are joined with "/" here, unlike the ", " used in the column labels.
      statGroupLabels.add(i18nResolver.getText(key) + " " + StringUtils.join(group.getStatuses(), "/"));
    }
    // Read back by getAdditionalDescription under the same name. The "segmentation" value stores
    // user-facing column names, not the view names held in the config option of the same name.
    reportCustomizer.setPersistedValue("statusGroups", statGroupLabels);

    List<String> segmentLabels = new ArrayList<String>();
    for (DataColumn col : segmentationColumns)
    {
      segmentLabels.add(resultCustomizer.getUserNameForColumn(col));
    }
    reportCustomizer.setPersistedValue("segmentation", segmentLabels);
  }


  /**
   * Add some additional chart customizations.
   */
  @Override
  public void initCustomization(CustomizerContext context)
  {
    super.initCustomization(context);

    RenderCustomizerImpl renderCustomizer = context.getReportCustomizer().getRenderCustomizer();
    final I18nResolver i18nResolver = context.getI18nResolver();

    renderCustomizer.chart()
                    .axis("range")
                    .title(i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.rangeAxisTitle"));
  }


  /**
   * Customize the report description.
   */
  @Override
  public String getAdditionalDescription(ReportRenderState chartContext,
                                         ReportDescriptor reportDescriptor,
                                         CustomizerContext context)
  {
    ReportCustomizerImpl reportCustomizer = context.getReportCustomizer();
    final I18nResolver i18nResolver = context.getI18nResolver();
    final String itemSeparator = i18nResolver.getText("com.syverix.dataplane.reportDescription.itemSeparator") + " ";
    final String finalAnd = " " + i18nResolver.getText("com.syverix.dataplane.reportDescription.finalAnd") + " ";

    // Unchecked casts. Both values are written by finishCustomization, which must have run first.
    List<String> statusGroups = (List<String>) reportCustomizer.getPersistedValue("statusGroups");
    List<String> segments = (List<String>) reportCustomizer.getPersistedValue("segmentation");

    // itemSeparator and finalAnd already carry their surrounding spaces.
    String groupInfo = ReportDescriptionBuilder.joinWithSeparators("",
                                                                   "",
                                                                   itemSeparator,
                                                                   finalAnd,
                                                                   statusGroups);
    String description = i18nResolver.getText("com.syverix.dataplane.builtin.reports.TimeInStatusReport.description.data", groupInfo);

    // With no segmentation, the description has only the status group part.
    if (segments.size() > 0)
    {
      description += i18nResolver.getText("com.syverix.dataplane.reportDescription.segmentedbyprefix") + " ";
      description += ReportDescriptionBuilder.joinWithSeparators("",
                                                                 "",
                                                                 itemSeparator,
                                                                 finalAnd,
                                                                 segments);
    }

    return description;
  }
}
