/*
 * Bundles the services and managers used during report generation into one object, filled once
 * through the constructor. Callers reach each one through its getter.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppProjectManager;
import com.syverix.dataplane.util.AppSearchRequestService;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * Holds the services used while generating reports.
 */
public class ReportServiceContainer {
   /**
    * All fields are set only by the constructor and have no setters, so a container stays fixed
    * after creation.
    */
   private I18nResolver i18nResolver;
   private CustomFieldTrackerManager customFieldTrackerManager;
   private ReportTemplateManager reportTemplateManager;
   private ArsenaleConnectionFactory connectionFactory;
   private DelegatingDataManager dataManager;
   private PooledConnection reportServices;
   private AppPermissionsAndGroupsManager permissionsAndGroupsManager;
   private AppSearchRequestService searchRequestService;
   private AppProjectManager appProjectManager;
   private ProjectManager jiraProjectManager;
   private AppUserManager userManager;

   /**
    * The pooled connection comes before the connection factory in the parameter list. Each
    * argument is stored without a null check.
    */
   public ReportServiceContainer(I18nResolver i18nResolver, CustomFieldTrackerManager customFieldTrackerManager,
                                 ReportTemplateManager reportTemplateManager,
                                 PooledConnection reportServices, ArsenaleConnectionFactory connectionFactory,
								 DelegatingDataManager dataManager,
								 AppPermissionsAndGroupsManager permissionsAndGroupsManager,
								 AppSearchRequestService searchRequestService, AppProjectManager appProjectManager, ProjectManager jiraProjectManager, AppUserManager userManager) {
      this.i18nResolver = i18nResolver;
      this.customFieldTrackerManager = customFieldTrackerManager;
      this.reportTemplateManager = reportTemplateManager;
      this.reportServices = reportServices;
      this.connectionFactory = connectionFactory;
	  this.dataManager = dataManager;
	  this.permissionsAndGroupsManager = permissionsAndGroupsManager;
	  this.searchRequestService = searchRequestService;
	  this.appProjectManager = appProjectManager;
     this.jiraProjectManager = jiraProjectManager;
     this.userManager = userManager;
	}

   public I18nResolver getI18nResolver() {
      return i18nResolver;
   }

   public CustomFieldTrackerManager getCustomFieldTrackerManager() {
      return customFieldTrackerManager;
   }

   public ReportTemplateManager getReportTemplateManager() {
      return reportTemplateManager;
   }

   /**
    * Returns the PooledConnection passed as reportServices.
    */
   public PooledConnection getReportServices() {
      return reportServices;
   }

   /**
    * Returns the connection factory passed to the constructor, kept separate from the pooled
    * connection.
    */
   public ArsenaleConnectionFactory getConnectionFactory() {
      return connectionFactory;
   }

	public DelegatingDataManager getDataManager() {
		return dataManager;
	}

	public AppSearchRequestService getSearchRequestService() {
		return searchRequestService;
	}

	public AppProjectManager getAppProjectManager() {
		return appProjectManager;
	}

   public ProjectManager getJiraProjectManager() {
      return jiraProjectManager;
   }

   public AppUserManager getUserManager() {
		return userManager;
	}
}
