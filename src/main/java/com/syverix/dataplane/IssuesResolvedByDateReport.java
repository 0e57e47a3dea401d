package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Report that shows number of issues resolved broken out by date.  This uses the same filter key as the
 * IssuesCreatedByDateReport report.
 */
public class IssuesResolvedByDateReport extends AbstractDateRangeReport
{
  public IssuesResolvedByDateReport()
  {
    super("reportKey.issuesResolvedByDateReport",
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesResolvedByDateReport.name"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesResolvedByDateReport.summary"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesResolvedByDateReport.description"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesResolvedByDateReport.usage"),
          new I18nKey("com.syverix.dataplane.builtin.reports.IssuesResolvedByDateReport.shortDescription"),
          Arrays.asList("lifecycle"),
          null,
          null);
  }

  /**
   * Override the default filter on this report to filter on the resolved field.
   */
  @Override
  public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides()
  {
    // A new map on every call, so callers may add entries without affecting later calls.
    Map<String, ReportConfigs.ColumnFilterConfig> filters = new HashMap<String, ReportConfigs.ColumnFilterConfig>();
    // Uses the single-argument filter constructor, where the created report passes true
    // explicitly.
    ReportConfigs.ColumnFilterConfig filterConfig = new ReportConfigs.ColumnFilterConfig(
            new ArrayList<String>(Arrays.asList(ReportField.dateResolvedGrouping.getKey())));
    // Keyed by the created option even though the column is the resolved date, so both reports use
    // the same filter slot.
    filters.put(ReportConfigOptionType.CREATED_REPORT_KEY.getOptionKey(), filterConfig);
    return filters;
  }
}
