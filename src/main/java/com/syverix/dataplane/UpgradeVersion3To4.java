/*
 * Upgrade step to saved-report version 4 that rewrites legacy selection values into grouping keys.
 * It loads the report's template and builds a custom-field catalog from it. From these it derives
 * two lookups: historical date-basis column names to grouping keys, and grouping display names to
 * grouping keys. The date-basis selection is rewritten through the first lookup and the two
 * grouping selections through the second, with unknown values kept as they are. It returns true
 * only when at least one value was remapped, and false when the template is missing or an
 * InvalidReportObjectException is thrown.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeVersion3To4 extends UpgradeTask {
  private static final Logger log = LoggerFactory.getLogger(ReportVersionUpgradeTask.class);
  
  public UpgradeVersion3To4() {
    super("Version 3 to 4", 4);
  }

  @Override
  public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
    String guid = savedReportEntity.getGuid();
    String reportKey = savedReportEntity.getReportKey();
    
    try {
      boolean upgraded = false;
      ReportConfigs definition = services.getReportTemplateManager().getTemplate(reportKey);
      
      // A missing template is logged and treated as nothing upgraded, leaving the selections
      // untouched.
      if(definition == null) {
        log.error("Could not find report template to upgrade: " + reportKey);
        return false;
      }
      
      ReportCustomFieldCatalog customFieldCatalog = new ReportCustomFieldCatalog(definition, services.getI18nResolver(), services.getReportServices(), services.getCustomFieldTrackerManager(), 
                                                                                 services.getConnectionFactory(), services.getDataManager());
      
      // Both lookups are built once per report, before any selection is changed.
      Map<String,String> dateBases = buildDateBasisMapping(customFieldCatalog, definition.getQueries()); // map of legacy date basis column names to their grouping keys
      Map<String,String> groupings = buildGroupingMapping(customFieldCatalog, definition); // map of legacy grouping display names to their grouping keys
      
      for(ReportConfigSelection selection : selections) {
        List<String> selectedValues = selection.getSelectedValue();
        // Stays null for any other selection key, so only the three handled selections are
        // replaced.
        List<String> newValues = null;
        
        if(selection.getKey().equals("masterControlHistoricalDateBasis")) {
          newValues = new ArrayList<String>();
          
          for(String selectedValue : selectedValues) {
            String newDateBasis = selectedValue;
            
            if(dateBases.containsKey(selectedValue)) {
              // For example, if the lookup maps legacy column name created to key cf_created, a
              // selected created becomes cf_created, while a value absent from the lookup is
              // copied through unchanged.
              newDateBasis = dateBases.get(newDateBasis);
              log.debug("Mapping legacy date basis " + selectedValue + " to " + newDateBasis);
              upgraded = true;
            }            
            
            newValues.add(newDateBasis);
          }
          
        } else if(selection.getKey().equals("masterControlGroupings") || selection.getKey().equals("masterControlRequiredGrouping")) {
          newValues = new ArrayList<String>();
          
          for(String selectedValue : selectedValues) {
            String newGrouping = selectedValue;
            
            if(groupings.containsKey(selectedValue)) {
              newGrouping = groupings.get(newGrouping);
              log.debug("Mapping legacy grouping " + selectedValue + " to " + newGrouping);
              upgraded = true;
            }      
            
            newValues.add(newGrouping);
          }
        }
        
        // Each handled selection gets a new list rather than being edited in place, and the
        // original order of values is kept.
        if(newValues != null) selection.setSelectedValue(newValues);            
      }
      
      return upgraded;
    } catch(InvalidReportObjectException e) {
      log.error("Could not upgrade saved report " + guid, e);
      return false;
    }
  }

  private Map<String, String> buildDateBasisMapping(ReportCustomFieldCatalog customFieldCatalog, List<QueryTemplate> queryTemplates) {
    Map<String, String> dateBases = new HashMap<String, String>(); // map of legacy column name to its grouping key
    
    for(QueryTemplate queryTemplate : queryTemplates) {
      // Copying means the catalog views added next go only into this local list.
      List<QueryView> views = new ArrayList<QueryView>(queryTemplate.getViewList());

      if(queryTemplate.hasViewConstant(QueryTemplateCustomFieldViewConstant.FLOAT_VIEW_OPTIONS))
        views.addAll(ViewEntry.extractViews(customFieldCatalog.getCurrentFloatViews()));
      if(queryTemplate.hasViewConstant(QueryTemplateCustomFieldViewConstant.CURRENT_ISSUE_FIELDS))
        views.addAll(ViewEntry.extractViews(customFieldCatalog.getCurrentIssueViews()));
      
      // loop through all date bases
      for(QueryView queryView : views) {
        JoinClause joinClause = queryView.getJoin();
        
        // only looking for historical values
        if(joinClause instanceof UnconfiguredHistoricalJoin) {
          UnconfiguredHistoricalJoin histJoinClause = (UnconfiguredHistoricalJoin) joinClause;
          List<QueryGrouping> groupingList = new ArrayList<QueryGrouping>(Arrays.asList(histJoinClause.getGroupings()));
          
          if(queryTemplate.hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant.ADDITIONAL_DATE_BASIS_GROUPINGS))
            groupingList.addAll(GroupingEntry.extractGroupings(customFieldCatalog.getDateBasisGroupings()));

          for(QueryGrouping dateBasisGrouping : groupingList) {
            // Keys the map by the name of the grouping's first column; a later grouping with the
            // same column name overwrites an earlier one.
            dateBases.put(dateBasisGrouping.getColumns()[0].getName(), dateBasisGrouping.getKey());
          }
        }
      }
    }
    
    return dateBases;
  }
  
  private Map<String, String> buildGroupingMapping(ReportCustomFieldCatalog customFieldCatalog, ReportConfigs definition ) {
    List<QueryGrouping> rawGroupings = new ArrayList<QueryGrouping>();
    Map<String, String> groupings = new HashMap<String, String>();
    
    for(QueryTemplate queryTemplate : definition.getQueries())
      rawGroupings.addAll(queryTemplate.getGroupingList());
      
    if(definition.hasGrouping(QueryTemplateCustomFieldGroupingConstant.CURRENT)) {
      rawGroupings.addAll(GroupingEntry.extractGroupings(customFieldCatalog.getCurrentGroupings()));
    }
    
    if(definition.hasGrouping(QueryTemplateCustomFieldGroupingConstant.HISTORICAL)) {
      rawGroupings.addAll(GroupingEntry.extractGroupings(customFieldCatalog.getHistoricalGroupings()));
    }
    
    for(QueryGrouping grouping : rawGroupings) {
      // Groupings without columns are skipped and never become mapping targets.
      if(grouping.getColumns().length >= 1) {
        String displayName = grouping.getDisplayKey().getKey();
        
        if(grouping.hasFlag(QueryGrouping.Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME))
          displayName += " (Historical)";
        
        groupings.put(displayName, grouping.getKey());
      }
    }
    
    return groupings;
  }
}
