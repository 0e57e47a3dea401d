package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.List;

/**
 * A step that brings the saved reports to the given version. The saved report manager runs the steps in order of
 * their version, each once over every saved report; a report is written back when the step says it changed it.
 */
public abstract class UpgradeTask {

   private final String name;
   private final int version;

   public UpgradeTask(String name, int version) {
      this.name = name;
      this.version = version;
   }

   public String getName() {
      return name;
   }

   /**
    * The saved reports version this task upgrades to.
    */
   public int getVersion() {
      return version;
   }

   public int getUpgradeToVersion() {
      return getVersion();
   }

   /**
    * Prepares the task before it runs over the saved reports.
    */
   public void initialize(ReportServiceContainer services) {
      loadContext(services);
   }

   /**
    * Hook for loading what the task needs for all reports. The default implementation does nothing.
    */
   public void loadContext(ReportServiceContainer services) {
   }

   /**
    * Upgrades the selections of one saved report. The default implementation removes the obsolete entries.
    *
    * @return true if the selections changed and the report must be written back
    */
   public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
      return removeObsoleteEntries(toVersion, services, savedReportEntity, selections);
   }

   /**
    * Removes the selected values that are no longer valid for the report. By default no value is obsolete, so
    * nothing changes.
    *
    * @return true if a value was removed
    */
   public boolean removeObsoleteEntries(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
      return false;
   }

   @Override
   public String toString() {
      return name + " (version " + version + ")";
   }
}
