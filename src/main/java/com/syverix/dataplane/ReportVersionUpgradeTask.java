/*
 * Upgrades stored report configurations by deleting option values that are now obsolete. The
 * constructor registers a triple for each of twelve built-in reports: report key, option key and
 * obsolete value. Each triple names that report's grouping value under the reporter report key
 * option. removeObsoleteEntries checks one saved report's selections against those triples and
 * removes matching values from the selection lists in place.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportVersionUpgradeTask extends UpgradeTask {

   private static final Logger logger = LoggerFactory.getLogger(ReportVersionUpgradeTask.class);

   /**
    * A three-level set map: report key to option key to the set of obsolete values.
    */
   private SetMultiMap<String, String, String> obsoleteEntries = new SetMultiMap<String, String, String>();

   public ReportVersionUpgradeTask() {
      // Passes a label and the number 2 to the base task.
      super("Version 1 to 2", 2);

      obsoleteEntries.put("reportKey.issueAffectsVersionsReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.affectsVersionGrouping.getKey());
      obsoleteEntries.put("reportKey.issueAssigneesReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.assigneeGrouping.getKey());
      obsoleteEntries.put("reportKey.issueComponentsReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.componentGrouping.getKey());
      obsoleteEntries.put("reportKey.issueFixVersionsReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.fixVersionGrouping.getKey());
      obsoleteEntries.put("reportKey.issuePrioritiesReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.priorityGrouping.getKey());
      obsoleteEntries.put("reportKey.issueReportersReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.reporterGrouping.getKey());
      obsoleteEntries.put("reportKey.issueResolutionsReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.resolutionGrouping.getKey());
      obsoleteEntries.put("reportKey.issueSecurityLevelsReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.securityLevelGrouping.getKey());
      obsoleteEntries.put("reportKey.issueStatusesReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.statusGrouping.getKey());
      obsoleteEntries.put("reportKey.issueReportersByDateReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.reporterGrouping.getKey());
      obsoleteEntries.put("reportKey.projectWorkLoggedByDateReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.projectGrouping.getKey());
      obsoleteEntries.put("reportKey.userWorkLoggedByDateReport", ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(), ReportField.worklogAuthorGrouping.getKey());
   }

   @Override
   public boolean removeObsoleteEntries(int threadCount, ReportServiceContainer rsc, SavedReportEntity report, List<ReportConfigSelection> selections) {
      boolean changed = false;
      // Reports whose key has no registered entries are left untouched and reported as unchanged.
      if (!obsoleteEntries.containsKey(report.getReportKey()))
         return changed;

      for (ReportConfigSelection selection : selections) {
         if (obsoleteEntries.containsSubKey(report.getReportKey(), selection.getKey())) {
            // The value list is changed through its iterator, so removing while looping stays
            // valid. The change lands in the caller's selection objects.
            Iterator<String> iter = selection.getSelectedValue().iterator();
            while (iter.hasNext()) {
               String val = iter.next();
               if (obsoleteEntries.containsEntry(report.getReportKey(), selection.getKey(), val)) {
                  logger.debug("Removed obsolete entry from report " + report.getGuid() + ": " +
                        report.getReportKey() + ":" + selection.getKey() + ":" + val);
                  iter.remove();
                  // The return value is true only if at least one value was removed.
                  changed = true;
               }
            }
         }
      }

      return changed;
   }

}
