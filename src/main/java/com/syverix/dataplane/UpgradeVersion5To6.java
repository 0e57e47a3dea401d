/*
 * Upgrade step to saved-report version 6 that appends an includeDescriptions selection with both
 * autoDescription and userDescription chosen and an empty extra-parameter map. It does not check
 * for an existing selection with that key. It returns true unless adding throws, in which case it
 * logs the error and returns false.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeVersion5To6 extends UpgradeTask {
  private static final Logger log = LoggerFactory.getLogger(UpgradeVersion5To6.class);
  
  public UpgradeVersion5To6() {
    super("Version 5 to 6", 6);
  }

  @Override
  public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
    String guid = savedReportEntity.getGuid();
    
    try {
      selections.add(new ReportConfigSelection("includeDescriptions", Arrays.asList(new String[] {"autoDescription", "userDescription"}), new HashMap<String, Object>()));
      return true;
    } catch (Exception e) {
      log.error("Could not upgrade saved report " + guid, e);
      return false;
    }
  }
}
