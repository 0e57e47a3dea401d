/*
 * Defines the work-logged-by-date report scoped by project. It reuses the parent report with its
 * own key and i18n texts and overrides one filter option.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProjectWorkLoggedByDateReport extends WorkLoggedByDateReport
{
   public ProjectWorkLoggedByDateReport()
   {
      // Passes the report key, name, summary, description, usage and short description keys, a
      // single-item list holding "program", and nulls for the last two arguments.
      super(
         "reportKey.projectWorkLoggedByDateReport",
         new I18nKey(
            "com.syverix.dataplane.builtin.reports.ProjectWorkLoggedByDateReport.name"
         ),
         new I18nKey(
            "com.syverix.dataplane.builtin.reports.ProjectWorkLoggedByDateReport.summary"
         ),
         new I18nKey(
            "com.syverix.dataplane.builtin.reports.ProjectWorkLoggedByDateReport.description"
         ),
         new I18nKey(
            "com.syverix.dataplane.builtin.reports.ProjectWorkLoggedByDateReport.usage"
         ),
         new I18nKey(
            "com.syverix.dataplane.builtin.reports.ProjectWorkLoggedByDateReport.shortDescription"
         ),
         Arrays.asList("program"),
         null, null
      );
   }


   @Override
   public Map<String, ReportConfigs.ColumnFilterConfig> getFilterOverrides()
   {
      // Built anew on each call, so callers may change the returned map without affecting later
      // calls.
      Map<String, ReportConfigs.ColumnFilterConfig> overrides = new HashMap<String, ReportConfigs.ColumnFilterConfig>();

      overrides.put(
         ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(),
         new ReportConfigs.ColumnFilterConfig(
            new ArrayList<String>(Arrays.asList(ReportField.projectGrouping.getKey())), false
         )
      );

      return overrides;
   }
}
