/*
 * Upgrade step to saved-report version 8 that touches only the issuesEnteringStatusByDateReport
 * report. It adds a line-chart chart type and a cumulative values type where the saved selections
 * lack them. Existing selections for either option are kept as they are.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeVersion7To8 extends UpgradeTask {
  private static final Logger log = LoggerFactory.getLogger(UpgradeVersion7To8.class);
  
  public UpgradeVersion7To8() {
    super("Version 7 to 8", 8);
  }

  @Override
  public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
    boolean upgraded = false;
    
    try {
      if("reportKey.issuesEnteringStatusByDateReport".equals(savedReportEntity.getReportKey())) {
        
        if(ReportConfigSelection.findReportConfigSelection(selections, ReportConfigOptionType.CHART_TYPE_OPTION.getOptionKey()) == null) {
          // Wrapped in a new ArrayList so the list passed in is modifiable rather than the
          // fixed-size one from Arrays.asList.
          selections.add(new ReportConfigSelection(ReportConfigOptionType.CHART_TYPE_OPTION.getOptionKey(), new ArrayList<String>(Arrays.asList(DataViewFormat.LINE_CHART.getKey()))));
          upgraded = true;
        }
        
        if(ReportConfigSelection.findReportConfigSelection(selections, ReportConfigOptionType.VALUES_TYPE_OPTION.getOptionKey()) == null) {
          selections.add(new ReportConfigSelection(ReportConfigOptionType.VALUES_TYPE_OPTION.getOptionKey(), new ArrayList<String>(Arrays.asList(DataViewValuesType.CUMULATIVE.getKey()))));
          upgraded = true;
        }
      }
    } catch (Exception e) {
      // A failure is only logged; the method still returns upgraded, which is true if the chart
      // type was added before the error.
      log.error("Could not upgrade saved report " + savedReportEntity.getGuid(), e);
    }
    
    return upgraded;
  }
}
