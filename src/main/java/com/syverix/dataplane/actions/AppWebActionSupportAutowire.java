/*
 * Bundles the twelve shared services that every action built on AppWebActionSupport needs, so each
 * action takes one constructor argument instead of twelve. Spring builds it once as a component
 * and passes it in. The base-class constructor then copies each service out through the matching
 * getter. Nothing is created lazily or changed after construction, so every getter returns the
 * instance supplied here.
 */
package com.syverix.dataplane.actions;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.Initialization;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Holds the Spring managed components that subclasses of
 * {@link AppWebActionSupport} pass to the base class.
 */
@Component
public class AppWebActionSupportAutowire {
    /**
     * Each field is set once in the constructor and only read afterwards; there are no setters.
     */
    private AppUtil appUtil;
    private AppLicenseManager appLicenseManager;
    private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;
    private IndexerManager indexerManager;
    private I18nResolver i18nResolver;
    private ArsenaleConnectionFactory connectionFactory;
    private AppUserManager appUserManager;
    private ConfigManager configManager;
    private GlobalPermissionManager globalPermissionManager;
    private SystemInfoUtils systemInfoUtils;
    private Initialization initialization;
    private CachedValuesConfigManager cachedValuesConfigManager;

    public AppWebActionSupportAutowire(
            AppUtil appUtil,
            AppLicenseManager appLicenseManager,
            AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
            IndexerManager indexerManager,
            @ComponentImport I18nResolver i18nResolver,
            ArsenaleConnectionFactory arsenaleConnectionFactory,
            AppUserManager appUserManager,
            ConfigManager configManager,
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            @ComponentImport SystemInfoUtils systemInfoUtils,
            Initialization initialization,
            CachedValuesConfigManager cachedValuesConfigManager )
    {
        // requireNonNull throws NullPointerException here, so a missing dependency fails when the
        // component is wired rather than later inside an action's checkAccess or getter.
        this.appUtil =  Objects.requireNonNull(appUtil);
        this.appLicenseManager = Objects.requireNonNull(appLicenseManager);
        this.appPermissionsAndGroupsManager = Objects.requireNonNull(appPermissionsAndGroupsManager);
        this.indexerManager = Objects.requireNonNull(indexerManager);
        this.i18nResolver = Objects.requireNonNull(i18nResolver);
        // The constructor parameter is named arsenaleConnectionFactory, but the field is
        // connectionFactory; the getter keeps the parameter's name, and AppWebActionSupport calls
        // getArsenaleConnectionFactory.
        this.connectionFactory = Objects.requireNonNull(arsenaleConnectionFactory);
        this.appUserManager = Objects.requireNonNull(appUserManager);
        this.configManager = Objects.requireNonNull(configManager);
        this.globalPermissionManager = Objects.requireNonNull(globalPermissionManager);
        this.systemInfoUtils = Objects.requireNonNull(systemInfoUtils);
        this.initialization = Objects.requireNonNull(initialization);
        this.cachedValuesConfigManager = Objects.requireNonNull(cachedValuesConfigManager);
    }

    /**
     * The getters return the stored references themselves, so actions share these service
     * instances instead of receiving copies of them.
     */
    public AppUtil getAppUtil() {
        return appUtil;
    }
    
    public AppLicenseManager getAppLicenseManager() {
        return appLicenseManager;
    }

    public AppPermissionsAndGroupsManager getAppPermissionsAndGroupsManager() {
        return appPermissionsAndGroupsManager;
    }

    public IndexerManager getIndexerManager() {
        return indexerManager;
    }

    public I18nResolver getI18nResolver() {
        return i18nResolver;
    }
    
    public ArsenaleConnectionFactory getArsenaleConnectionFactory() {
        return connectionFactory;
    }
    
    public AppUserManager getAppUserManager() {
        return appUserManager;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public GlobalPermissionManager getGlobalPermissionManager() {
        return globalPermissionManager;
    }
    
    public SystemInfoUtils getSystemInfoUtils() {
        return systemInfoUtils;
    }

    /**
     * AppWebActionSupport.checkAccess calls possiblePluginEnabledEvent on this object before each
     * single-argument access check.
     */
    public Initialization getInitialization() {
        return initialization;
    }
     
    public CachedValuesConfigManager getCachedValuesConfigManager() {
		return cachedValuesConfigManager;
	}
}
