/*
 * Configures a TimeFromStatusToStatusReport subclass in the same shape as the closure-time report.
 * Its constructor supplies resolution-time message keys, the "service" list, a null argument and a
 * three-entry statistic-key renaming map, and getFilterOverrides presets the status range the
 * report measures.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ResolutionTimeReportDefinition extends TimeFromStatusToStatusReport
{
    public ResolutionTimeReportDefinition() {
        super("reportKey.resolutionTimeReport", 
                new I18nKey("com.syverix.dataplane.builtin.reports.ResolutionTimeReport.name"), 
                new I18nKey("com.syverix.dataplane.builtin.reports.ResolutionTimeReport.summary"), 
                new I18nKey("com.syverix.dataplane.builtin.reports.ResolutionTimeReport.description"), 
                new I18nKey("com.syverix.dataplane.builtin.reports.ResolutionTimeReport.usage"), 
                new I18nKey("com.syverix.dataplane.builtin.reports.ResolutionTimeReport.shortDescription"),
                Arrays.asList("service"),
                null,
                new HashMap<String, String>() {
                    // The map is an anonymous HashMap subclass, and HashMap is Serializable, so an
                    // explicit serialVersionUID pins the version of its serialized form.
                    private static final long serialVersionUID = 8912893412341L;

                    {
                        // Maps the generic average, maximum and minimum transition-time keys, in
                        // that order, to resolution-specific label keys.
                        put("com.syverix.dataplane.builtin.reports.stat.averageTransitionTime", "com.syverix.dataplane.builtin.reports.ResolutionTimeReport.averageTransitionTime");
                        put("com.syverix.dataplane.builtin.reports.stat.maxTransitionTime", "com.syverix.dataplane.builtin.reports.ResolutionTimeReport.maxTransitionTime");
                        put("com.syverix.dataplane.builtin.reports.stat.minTransitionTime", "com.syverix.dataplane.builtin.reports.ResolutionTimeReport.minTransitionTime");
                    }
                });
    }

    @Override
    public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides() {
		Map<String, ReportConfigs.ColumnFilterConfig> filters = new HashMap<String, ReportConfigs.ColumnFilterConfig>();
		filters.put(ReportConfigOptionType.FROM_STATUS_OPTION.getOptionKey(), new ReportConfigs.ColumnFilterConfig(Arrays.asList("1")));
		// These are the same overrides as the closure-time report except for the to-status value,
		// which is "5" here instead of "6"; a new map is built on each call.
		filters.put(ReportConfigOptionType.TO_STATUS_OPTION.getOptionKey(), new ReportConfigs.ColumnFilterConfig(Arrays.asList("5")));
		filters.put("includeIssuesWithoutToStatus", new ReportConfigs.ColumnFilterConfig(Arrays.asList("")));
		return filters;
    }

}
