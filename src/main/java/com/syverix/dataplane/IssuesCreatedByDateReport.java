package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report that shows the number of issues created, broken out by date of the create.
 */
public class IssuesCreatedByDateReport extends AbstractDateRangeReport
{
  public IssuesCreatedByDateReport()
  {
    // Passes null for the two trailing parameters, like the subclass constructor below.
    super("reportKey.issuesCreatedByDateReport",
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesCreatedByDateReport.name"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesCreatedByDateReport.summary"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesCreatedByDateReport.description"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesCreatedByDateReport.usage"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesCreatedByDateReport.shortDescription"),
          Arrays.asList("lifecycle"),
          null,
          null);
  }

  /**
   * Constructor used by subclasses to modify the label, description, etc but use the same user experience as this
   * report class.
   */
  public IssuesCreatedByDateReport(String nodeName,
                                   I18nKey i18nName,
                                   I18nKey i18nSummary,
                                   I18nKey i18nDescription,
                                   I18nKey i18nUsageDescription,
                                   I18nKey i18nShortDescription,
                                   List<String> keywordKeys)
  {
    // Only the texts and keywords differ, so subclasses inherit this report's filters through
    // getFilterOverrides.
    super(nodeName,
          i18nName,
          i18nSummary,
          i18nDescription,
          i18nUsageDescription,
          i18nShortDescription,
          keywordKeys,
          null,
          null);
  }


  /**
   * Override the default filter on this report to filter on the created field.
   */
  @Override
  public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides()
  {
    // A new map on every call. IssueReportersByDateReport adds its reporter filter to the returned
    // map, so a shared instance would carry that entry into this report.
    Map<String, ReportConfigs.ColumnFilterConfig> filters = new HashMap<String, ReportConfigs.ColumnFilterConfig>();
    ReportConfigs.ColumnFilterConfig filterConfig = new ReportConfigs.ColumnFilterConfig(
      new ArrayList<String>(Arrays.asList(ReportField.dateCreatedGrouping.getKey())),
      true);
    // IssuesResolvedByDateReport fills this same option key with the resolved-date grouping.
    filters.put(ReportConfigOptionType.CREATED_REPORT_KEY.getOptionKey(), filterConfig);
    return filters;
  }
}
