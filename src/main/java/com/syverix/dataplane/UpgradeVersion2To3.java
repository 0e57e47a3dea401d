/*
 * Upgrade step to saved-report version 3: a report that has a masterControlMetaTimePeriod
 * selection gains a masterControlMetaTimePeriodIncludeCurrent selection, and the step returns true
 * only in that case.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeVersion2To3 extends UpgradeTask {
  private static final Logger log = LoggerFactory.getLogger(ReportVersionUpgradeTask.class);
  
  private SetMultiMap<String, String, String> mappings;
    
  public UpgradeVersion2To3() {
    super("Version 2 to 3", 3);
    mappings = new SetMultiMap<String, String, String>();    
  }
  
  @Override
  public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
    boolean legacyDates = false;
    
    for(ReportConfigSelection reportConfigSelection : selections) {
      if(reportConfigSelection.getKey().equals("masterControlMetaTimePeriod")) {
        // The new selection is appended to the very list being looped over; the break right after
        // it stops the loop before it would read the changed list again.
        selections.add(new ReportConfigSelection("masterControlMetaTimePeriodIncludeCurrent"));
        log.debug("Adding control " + "masterControlMetaTimePeriodIncludeCurrent" + " to report " + savedReportEntity.getGuid() + " (" + savedReportEntity.getReportKey() + ")");
        legacyDates = true;
        break;
      }
    }
    
    return legacyDates;
  }
}
