/*
 * Defines a built-in work-logged-by-date report keyed "reportKey.userWorkLoggedByDateReport", with
 * its text taken from i18n keys. It restricts the reporter report key option to the worklog author
 * grouping.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builtin report of work logged by user over time
 */
public class UserWorkLoggedByDateReport extends WorkLoggedByDateReport {
   public UserWorkLoggedByDateReport() {
      // Passes the report key, five i18n keys for its texts, the list ["team"] and two nulls to
      // the base report.
      super("reportKey.userWorkLoggedByDateReport",
            new I18nKey("com.syverix.dataplane.builtin.reports.UserWorkLoggedByDateReport.name"),
            new I18nKey("com.syverix.dataplane.builtin.reports.UserWorkLoggedByDateReport.summary"),
            new I18nKey("com.syverix.dataplane.builtin.reports.UserWorkLoggedByDateReport.description"),
            new I18nKey("com.syverix.dataplane.builtin.reports.UserWorkLoggedByDateReport.usage"),
            new I18nKey("com.syverix.dataplane.builtin.reports.UserWorkLoggedByDateReport.shortDescription"),
            Arrays.asList("team"), null, null);
   }

   @Override
   public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides() {
      // Builds a new mutable map and list on each call, so callers may change the result. The
      // reporter report key option is limited to the worklog author grouping, with the flag set to
      // false.
      Map<String, ReportConfigs.ColumnFilterConfig> filterOverrides = new HashMap<String, ReportConfigs.ColumnFilterConfig>();
      filterOverrides.put(ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(),
            new ReportConfigs.ColumnFilterConfig(new ArrayList(Arrays.asList(ReportField.worklogAuthorGrouping.getKey())), false));
      return filterOverrides;
   }
}
