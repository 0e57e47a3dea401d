/*
 * Upgrade step to saved-report version 5 that rewrites the jql selection from names into prefixed
 * ids. loadContext must run first: it fills the project-key and category-name lookups from Jira
 * once, and upgrade reads them for every report. convertJql splits the stored JQL parts into
 * others, boards, projects, categories and filters. It then rebuilds the list with boards prefixed
 * %b%, projects %p%, categories %c% and filters %f%. Names that cannot be resolved are logged and
 * dropped, and any exception makes upgrade log it and return false.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.util.AppProjectManager;
import com.syverix.dataplane.util.AppSearchRequestService;
import com.syverix.dataplane.util.AppUser;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeVersion4To5 extends UpgradeTask {
  private static final Logger log = LoggerFactory.getLogger(UpgradeVersion4To5.class);
  
  private Map<String, String> projectIdsByKey;
  private Map<String, String> categoryIdsByName;
  /**
   * When true, missing-value messages are logged at debug instead of warn.
   */
  private boolean loggedMissingOnly = false;
  
  public UpgradeVersion4To5() {
    super("Version 4 to 5", 5);
  }
  
  @Override
  public void loadContext(ReportServiceContainer services) {
    projectIdsByKey = mapProjectKeys(services);
    categoryIdsByName = mapCategoryNames(services);
  }

  @Override
  public boolean upgrade(int toVersion, ReportServiceContainer services, SavedReportEntity savedReportEntity, List<ReportConfigSelection> selections) {
    String guid = savedReportEntity.getGuid();
    
    try {
      boolean upgraded = false;
      
      for(ReportConfigSelection selection : selections) {
        if (selection.getKey().equals("jql")) {
          List<String> selectedValues = selection.getSelectedValue();
          // The saved report's owner is the user whose filters are searched when filter names are
          // resolved.
          selection.setSelectedValue(convertJql(savedReportEntity.getOwner(), selectedValues, services, guid));
          // Any jql selection counts as upgraded, even if no value changed.
          upgraded = true;
        }
      }
      
      return upgraded;
    } catch (Exception e) {
      log.error("Could not upgrade saved report " + guid, e);
      return false;
    }
  }
  
  private List<String> convertJql(String ownerKey, List<String> jqlParts, ReportServiceContainer services, String reportGuid) {
    List<String> entries = new ArrayList<String>();
    JqlFilterUtils.FilterSpec filterSpec = JqlFilterUtils.parseSpec(jqlParts);

    // Output order is fixed: unparsed parts, then boards, projects, categories and filters,
    // whatever the input order.
    entries.addAll(filterSpec.getOthers());
    // Boards need no lookup; each value keeps its text behind the %b% prefix.
    entries.addAll(prefixAll(filterSpec.getBoards(), "%b%"));
    entries.addAll(mapProjects(filterSpec.getProjects(), services, reportGuid));
    entries.addAll(mapCategories(filterSpec.getCategories(), services, reportGuid));
    entries.addAll(mapFilters(ownerKey, filterSpec.getFilters(), services, reportGuid));
    
    return entries;
  }

  private List<String> mapProjects(List<String> projectKeys, ReportServiceContainer services, String reportGuid) {
    List<String> result = new ArrayList<String>();
    
    for (String key : projectKeys) {
      String id = projectIdsByKey.get(key);
      // Example: key ABC mapped to id 10000 yields %p%10000; a key absent from the lookup yields
      // nothing.
      if (id != null)
        result.add("%p%" + id);
      else
        logMissingValue("project", key, reportGuid);
    }
    
    return result;
  }
  
  private List<String> mapCategories(List<String> categoryNames, ReportServiceContainer services, String reportGuid) {
    List<String> result = new ArrayList<String>();
    
    for (String name : categoryNames) {
      String id = categoryIdsByName.get(name);
      if (id != null)
        result.add("%c%" + id);
      else
        logMissingValue("category", name, reportGuid);
    }
    
    return result;
  }
  
  private List<String> mapFilters(String ownerKey, List<String> filterNames, ReportServiceContainer services, String reportGuid) {
    // With no filter names, no user lookup is done at all.
    if (filterNames.isEmpty())
      return Collections.emptyList();
    
    AppUser owner = services.getUserManager().getUserByKey(ownerKey);
    if (owner== null) {
      log.warn("User {} not found in Jira.", ownerKey);
      // Without a known owner the names cannot be searched, so they are kept as names behind the
      // %f% prefix instead of ids.
      return prefixAll(filterNames, "%f%");
    }
    
    List<String> result = new ArrayList<String>();
    
    for (String name : filterNames) {
      SearchRequest filter = findFilter(services.getSearchRequestService(), owner, name);
      if (filter != null)
        result.add("%f%" + filter.getId());
      else
        logMissingValue("filter", name, reportGuid);
    }
    
    return result;
  }

  private SearchRequest findFilter(AppSearchRequestService searchRequestService, AppUser owner, String filterName) {
    JiraServiceContextImpl serviceContext = searchRequestService.getNewJiraServiceContextImpl(owner);
    SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder();
    builder.setName(filterName);
    builder.setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.EXACT);
    // Searches as the owner for an exact name match, fetches at most ten results and takes the
    // first; when several same-name filters are visible, the search order decides which one wins.
    List<SearchRequest> searchRequests = searchRequestService.search(serviceContext, builder.toSearchParameters(), 0, 10).getResults();
    return !searchRequests.isEmpty() ? searchRequests.get(0) : null;
  }
  
  private Map<String, String> mapProjectKeys(ReportServiceContainer services) {
    AppProjectManager projectManager = services.getAppProjectManager();
    @SuppressWarnings("deprecation")
    List<Project> projects = services.getJiraProjectManager().getProjectObjects();
    Map<String,String> result = new HashMap<String, String>();
    
    for (Project project : projects) {
      String projectId = project.getId().toString();
      // Every key returned for a project maps to that project's id, so a project with several keys
      // has several entries.
      for (String key : projectManager.getAllProjectKeys(project.getId()))
        result.put(key, projectId);
    }
    
    return result;
  }
  
  private Map<String,String> mapCategoryNames(ReportServiceContainer services) {
    Collection<ProjectCategory> categories = services.getJiraProjectManager().getAllProjectCategories();
    Map<String,String> result = new HashMap<String, String>();
    
    for (ProjectCategory category : categories) {
      // Categories are matched by exact name; if two categories share a name, only the last id is
      // kept.
      result.put(category.getName(), category.getId().toString());
    }
    
    return result;
  }

  private List<String> prefixAll(List<String> targets, String prefix) {
    List<String> result = new ArrayList<String>();
    
    for (String target : targets)
      result.add(prefix + target);
    
    return result;
  }
  
  private void logMissingValue(String optionType, String optionValue, String reportKey) {
    // The parameters fill the {} placeholders in order: value, type, report guid.
    String message = "Failed to find saved report Search option with value \"{}\" of type \"{}\" for report {}. It will be omitted from Search selections.";
    Object[] variables = new Object[] { optionValue, optionType, reportKey };
    
    if (loggedMissingOnly)
      log.debug(message, variables);
    else {
      log.warn(message, variables);
    }
  }
}
