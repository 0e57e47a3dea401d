package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Shows volume of reported issues by date selected.  This is basically an alias for the IssuesCreatedByDateReport but
 * with this information broken out by the reporter.
 */
public class IssueReportersByDateReport extends IssuesCreatedByDateReport
{
  public IssueReportersByDateReport()
  {
    // Passes only the "team" keyword, in place of the "lifecycle" keyword the parent's own
    // constructor uses.
    super("reportKey.issueReportersByDateReport",
          new I18nKey("com.syverix.dataplane.builtin.reports.IssueReportersByDateReport.name"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssueReportersByDateReport.summary"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssueReportersByDateReport.description"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssueReportersByDateReport.usage"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssueReportersByDateReport.shortDescription"),
          Arrays.asList("team"));
  }


  /**
   * Add a reporter filter under the given key to the inherited filter overrides.
   */
  private Map<String, ReportConfigs.ColumnFilterConfig > createFilterMap(String key)
  {
    // The parent builds a new map on every call, so adding to it never changes another caller's
    // map. The result still holds the created-date filter.
    Map<String, ReportConfigs.ColumnFilterConfig> filters = super.getFilterOverrides();
    ReportConfigs.ColumnFilterConfig filterConfig = new ReportConfigs.ColumnFilterConfig(
      new ArrayList<String>(Arrays.asList(ReportField.reporterGrouping.getKey())),
      false);
    // A key equal to the parent's created option key would replace the created-date filter.
    filters.put(key, filterConfig);
    return filters;
  }


  /**
   * Change the report filter to be the reporter field
   */
  @Override
  public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides()
  {
    // Overrides key the reporter filter by the team option and defaults by the reporter option.
    // Both still carry the inherited created-date filter.
    return createFilterMap(ReportConfigOptionType.TEAM_REPORT_KEY.getOptionKey());
  }


  /**
   * Change the default filter for this report
   */
  @Override
  public Map<String, ReportConfigs.ColumnFilterConfig> getFilterDefaults()
  {
    return createFilterMap(ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey());
  }
}
