/*
 * Configures a TimeFromStatusToStatusReport subclass. Its constructor passes the report key,
 * message keys for the report's texts, a one-element list holding "service", a null argument and a
 * map that renames three generic transition-time statistic keys to report-specific keys, while
 * getFilterOverrides presets the from-status and to-status filters.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ClosureTimeReportDefinition extends TimeFromStatusToStatusReport
{

    public ClosureTimeReportDefinition()
    {
        super("reportKey.closureTimeReport",
              new I18nKey("com.syverix.dataplane.builtin.reports.ClosureTimeReport.name"),
              new I18nKey("com.syverix.dataplane.builtin.reports.ClosureTimeReport.summary"),
              new I18nKey("com.syverix.dataplane.builtin.reports.ClosureTimeReport.description"),
              new I18nKey("com.syverix.dataplane.builtin.reports.ClosureTimeReport.usage"),
              new I18nKey("com.syverix.dataplane.builtin.reports.ClosureTimeReport.shortDescription"),
              Arrays.asList("service"),
              null,
              new HashMap<String, String>() {
                  {
                      // Each entry maps a generic statistic key to this report's own label key,
                      // for the average, maximum and minimum transition time in turn.
                      put("com.syverix.dataplane.builtin.reports.stat.averageTransitionTime", "com.syverix.dataplane.builtin.reports.ClosureTimeReport.averageTransitionTime");
                      put("com.syverix.dataplane.builtin.reports.stat.maxTransitionTime", "com.syverix.dataplane.builtin.reports.ClosureTimeReport.maxTransitionTime");
                      put("com.syverix.dataplane.builtin.reports.stat.minTransitionTime", "com.syverix.dataplane.builtin.reports.ClosureTimeReport.minTransitionTime");
                  }
              }
        );
    }
    
    /**
     * Returns a new map on every call, so a caller that edits it does not change later results.
     */
    @Override
    public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides()
    {
		Map<String, ReportConfigs.ColumnFilterConfig> filters = new HashMap<String, ReportConfigs.ColumnFilterConfig>();
		filters.put(ReportConfigOptionType.FROM_STATUS_OPTION.getOptionKey(), new ReportConfigs.ColumnFilterConfig(Arrays.asList("1")));
		// The from-status filter above is fixed to the single value "1", and the to-status filter
		// here to "6".
		filters.put(ReportConfigOptionType.TO_STATUS_OPTION.getOptionKey(), new ReportConfigs.ColumnFilterConfig(Arrays.asList("6")));
		// This option is set by a raw string key rather than a ReportConfigOptionType constant,
		// with a one-element list holding an empty string.
		filters.put("includeIssuesWithoutToStatus", new ReportConfigs.ColumnFilterConfig(Arrays.asList("")));
		return filters;
    }
}
