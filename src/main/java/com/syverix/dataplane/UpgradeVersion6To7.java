/*
 * Upgrade step to saved-report version 7 that gives the first includeStatus selection an extra
 * parameter radioButtonValue set to the single value inc. Reports without that selection are left
 * alone and return false, as does any failure, which is logged.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeVersion6To7 extends UpgradeTask {
  private static final Logger log = LoggerFactory.getLogger(UpgradeVersion6To7.class);
  
  public UpgradeVersion6To7() {
    super("Version 6 to 7", 7);
  }

  @Override
  public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
    String guid = savedReportEntity.getGuid();
    
    try {
      ReportConfigSelection includeStatuses = findStatusSelection(selections);
      if(includeStatuses == null) return false;
      
      includeStatuses.setExtraParameters(buildExtraParameters());
      
      return true;
    } catch (Exception e) {
      log.error("Could not upgrade saved report " + guid, e);
      return false;
    }
  }
  
  private ReportConfigSelection findStatusSelection(List<ReportConfigSelection> selections) {
    ReportConfigSelection result = null;
    
    for(ReportConfigSelection selection : selections) {
      if("includeStatus".equals(selection.getKey())) {
        result = selection;
        // Only the first matching selection is used; later ones with the same key are not changed.
        break;
      }
    }
    
    return result;
  }
  
  private Map<String,Object> buildExtraParameters() {
    Map<String,Object> result = new HashMap<String,Object>();
    // The value is a modifiable list holding one element rather than a bare string.
    result.put("radioButtonValue", new ArrayList<String>(Arrays.asList("inc")));
    return result;
  }
}
