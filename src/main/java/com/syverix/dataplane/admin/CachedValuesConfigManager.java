package com.syverix.dataplane.admin;

import com.syverix.dataplane.AppCache;
import com.syverix.dataplane.ValueLoader;
import com.syverix.dataplane.KeyInvalidationListener;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ao.entities.CalculatedValuesGroupEntity;
import com.syverix.dataplane.ao.entities.CustomizerGroupEntity;
import com.syverix.dataplane.ao.entities.PermittedGroupEntity;
import com.syverix.dataplane.cluster.ClusterMessageListener;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Keeps three group lists (permitted, customizer, Calculated Values), each stored as ActiveObjects
 * entities and read through a cache. Also drives cluster-wide cache resets and debug logging.
 */
@Component
public class CachedValuesConfigManager implements DisposableBean, InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(CachedValuesConfigManager.class);

	private DelegatingDataManager delegatingDataManager;
	private ClusterMessageListener clusterMessageListener;
	private ActiveObjects activeObjects;
	private GroupManager groupManager;
	private AppUserManager appUserManager;
	private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;
	private I18nResolver i18nResolver;
	private AppCache<List<String>> permittedGroupsCache;
	private AppCache<List<String>> customizerGroupsCache;
	private AppCache<List<String>> calculatedValuesGroupsCache;
	private ConfigManager configManager;
	private ArsenaleConnectionFactory connectionFactory;
	private CustomFieldTrackerManager customFieldTrackerManager;
	private ReportTemplateManager reportTemplateManager;

	public CachedValuesConfigManager(DelegatingDataManager delegatingDataManager,
			ClusterMessageListener clusterMessageListener,
			@ComponentImport ActiveObjects ao, @ComponentImport GroupManager groupManager,
			AppUserManager appUserManager,
			AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
			@ComponentImport I18nResolver i18nResolver,
			ConfigManager configManager, ArsenaleConnectionFactory connectionFactory,
			CustomFieldTrackerManager customFieldTrackerManager,
			ReportTemplateManager reportTemplateManager) {
		this.delegatingDataManager = delegatingDataManager;
		this.clusterMessageListener = clusterMessageListener;
		this.activeObjects = ao;
		this.groupManager = groupManager;
		this.appUserManager = appUserManager;
		this.appPermissionsAndGroupsManager = appPermissionsAndGroupsManager;
		this.i18nResolver = i18nResolver;
		this.configManager = configManager;
		this.connectionFactory = connectionFactory;
		this.customFieldTrackerManager = customFieldTrackerManager;
		this.reportTemplateManager = reportTemplateManager;

		// Cache names carry the class name as prefix. Each cache is read with one fixed key that
		// its loader requires.
		permittedGroupsCache = delegatingDataManager.getAppCacheAsListOf(getClass().getName()
				+ ".permittedGroups",
				new PermittedGroupsLoader(ao), String.class);

		customizerGroupsCache = delegatingDataManager.getAppCacheAsListOf(getClass().getName()
				+ ".customizerGroups",
				new CustomizerGroupsLoader(ao), String.class);

		calculatedValuesGroupsCache = delegatingDataManager.getAppCacheAsListOf(getClass().getName()
				+ ".calculatedValuesGroups",
				new CalculatedValuesGroupsLoader(ao), String.class);
	}

	public void afterPropertiesSet() {
		// The message names here must match the strings sent by resetAllNodeCaches and
		// enableDebugLogging.
		clusterMessageListener.registerCallback("debugEnabled", new EnableDebugCallback());
		clusterMessageListener.registerCallback("debugDisabled", new DisableDebugCallback());
		clusterMessageListener.registerCallback("resetCaches", new ResetCachesCallback());
	}

	@PreDestroy
	public void preDestroy() {
		log.debug("preDestroy");

		clusterMessageListener.unregisterCallback("resetCaches");
		clusterMessageListener.unregisterCallback("debugDisabled");
		clusterMessageListener.unregisterCallback("debugEnabled");
	}

	/**
	 * required by DisposableBean interface
	 */
	public void destroy() {
	}

	/**
	 * load settings
	 */
	public void loadSettings() {
		// Only apply the stored setting if no level is set for our logger yet
		if (org.apache.log4j.Logger.getLogger("com.syverix.dataplane").getLevel() == null) {
			// A level set elsewhere for this logger wins over the stored flag. This call also
			// writes the flag back and broadcasts it to the other nodes.
			enableDebugLogging(configManager.getPSBooleanValue(
					"com.syverix.dataplane.admin.debugLoggingEnabled", false));
		}
	}

	/**
	 * Registers all custom fields and resets the caches.
	 */
	public void startup() {
		// Passes setup=true to the custom field registration; resetCaches passes false.
		resetCachesWithCustomFields(true);
	}

	static class PermittedGroupsLoader implements ValueLoader {
		private ActiveObjects activeObjects;

		public PermittedGroupsLoader(ActiveObjects activeObjects) {
			this.activeObjects = activeObjects;
		}

		/**
		 * Load the permitted groups from the database.
		 */
		@Override
		@Nonnull
		public Object load(String key) {
			// Any key other than "permissions" throws. No rows gives an empty list, never null.
			if (!"permissions".equals(key))
				throw new IllegalArgumentException("Did not expect cache key: " + key);

			PermittedGroupEntity permittedGroups[] = activeObjects
					.find(PermittedGroupEntity.class);

			List<String> groups = new ArrayList<String>();
			for (PermittedGroupEntity dpg : permittedGroups) {
				groups.add(dpg.getName());
			}

			/*
			 * Sort them by name
			 */
			Collections.sort(groups);

			return groups;
		}
	}

	static class CustomizerGroupsLoader implements ValueLoader {
		private ActiveObjects activeObjects;

		public CustomizerGroupsLoader(ActiveObjects activeObjects) {
			this.activeObjects = activeObjects;
		}

		/**
		 * Load the customizer groups from the database.
		 */
		@Override
		@Nonnull
		public Object load(String key) {
			// Any key other than "customizerPermissions" throws. No rows gives an empty list.
			if (!"customizerPermissions".equals(key))
				throw new IllegalArgumentException("Did not expect cache key: " + key);

			CustomizerGroupEntity customizerGroups[] = activeObjects
					.find(CustomizerGroupEntity.class);

			List<String> groups = new ArrayList<String>();
			for (CustomizerGroupEntity dpg : customizerGroups) {
				groups.add(dpg.getName());
			}

			/*
			 * Sort them by name
			 */
			Collections.sort(groups);

			return groups;
		}
	}

	static class CalculatedValuesGroupsLoader implements ValueLoader {
		private ActiveObjects activeObjects;

		public CalculatedValuesGroupsLoader(ActiveObjects activeObjects) {
			this.activeObjects = activeObjects;
		}

		/**
		 * Load the Calculated Values groups from the database.
		 */
		@Override
		@Nonnull
		public Object load(String key) {
			// Any key other than "calculatedValuesPermissions" throws. No rows gives an empty
			// list.
			if (!"calculatedValuesPermissions".equals(key))
				throw new IllegalArgumentException("Did not expect cache key: " + key);

			CalculatedValuesGroupEntity customizerGroups[] = activeObjects
					.find(CalculatedValuesGroupEntity.class);

			List<String> groups = new ArrayList<String>();
			for (CalculatedValuesGroupEntity dpg : customizerGroups) {
				groups.add(dpg.getName());
			}

			/*
			 * Sort them by name
			 */
			Collections.sort(groups);

			return groups;
		}
	}

	/**
	 * Special callback to reset the caches when another node asks
	 */
	class ResetCachesCallback implements KeyInvalidationListener {

		private ResetCachesCallback() {
		}

		@Override
		public void invalidate(String sourceNodeId) {
			log.info("Got request to reset caches from node {}", sourceNodeId);
			// Resets this node only, so handling the message never sends it again.
			resetCaches();
		}

	}

	class DisableDebugCallback implements KeyInvalidationListener {

		private DisableDebugCallback() {
		}

		@Override
		public void invalidate(String sourceNodeId) {
			log.info("Got request to disable debug logging from node {}", sourceNodeId);
			// Uses setDebugLogging rather than enableDebugLogging so no new cluster message is
			// sent. Each receiving node also writes the stored flag.
			setDebugLogging(false);
		}

	}

	class EnableDebugCallback implements KeyInvalidationListener {

		private EnableDebugCallback() {
		}

		@Override
		public void invalidate(String sourceNodeId) {
			setDebugLogging(true);
			log.info("Got request to enable debug logging from node {}", sourceNodeId);
		}

	}

	/**
	 * Get the permitted groups.
	 */
	public List<String> getPermittedGroups() {
		// we don't let the caller modify the list
		return Collections.unmodifiableList(permittedGroupsCache.get("permissions"));
	}

	/**
	 * Get the customizer groups.
	 */
	public List<String> getCustomizerGroups() {
		// we don't let the caller modify the list
		return Collections.unmodifiableList(customizerGroupsCache.get("customizerPermissions"));
	}

	/**
	 * Get the Calculated Values groups.
	 */
	public List<String> getCalculatedValuesGroups() {
		// we don't let the caller modify the list
		return Collections.unmodifiableList(calculatedValuesGroupsCache
				.get("calculatedValuesPermissions"));
	}

	/**
	 * Resolve the list of given group names to actual groups.
	 */
	@SneakyThrows
	private Set<String> resolveGroups(List<String> resolveGroups) {
		// Trims each name, skips empty ones, and drops names that match an earlier one ignoring
		// case in the current user's locale; the first spelling wins. Returns the names as the
		// group manager spells them, in no set order.
		Set<String> normalizedGroups = new HashSet<String>();
		Set<String> resolvedGroups = new HashSet<String>();

		// verify
		for (String currGroup : resolveGroups) {
			currGroup = StringUtils.trim(currGroup);

			// normalize!!
			String normalizedGroup = currGroup.toLowerCase(appUserManager.getCurrentUserLocale());
			// check if our group is valid and not a duplicate (based on the above
			// normalization)
			if (!StringUtils.isEmpty(normalizedGroup) && !normalizedGroups
					.contains(normalizedGroup)) {
				// we don't have this one yet
				Group group = groupManager.getGroupObject(currGroup);
				if (group == null) {
					// One unknown group aborts the whole call; SneakyThrows lets the checked
					// ConfigException through without a throws clause.
					throw new ConfigException(i18nResolver.getText(
							"com.syverix.dataplane.error.invalidGroup", currGroup));
				}

				// add the group if valid
				resolvedGroups.add(group.getName());

				// mark it as seen so we don't allow duplicates
				normalizedGroups.add(normalizedGroup);
			}
		}

		return resolvedGroups;
	}

	/**
	 * Set the permitted groups.
	 */
	public void setPermittedGroups(List<String> perGroups) throws ConfigException {
		// resolve the groups before touching the stored entries
		Set<String> resolvedGroups = resolveGroups(perGroups);

		// then delete all old entries
		PermittedGroupEntity oldEntries[] = activeObjects.find(PermittedGroupEntity.class);

		// Replaces the whole set, so an empty input list leaves no permitted groups. Until the
		// cache is cleared below, readers still see the old list.
		activeObjects.delete(oldEntries);

		// create all entries for the current resolved groups
		for (String resolvedName : resolvedGroups) {
			// now add the group
			PermittedGroupEntity pe = activeObjects.create(PermittedGroupEntity.class);
			pe.setName(resolvedName);
			pe.save();
		}

		// clear the cache
		permittedGroupsCache.clear();
	}

	/**
	 * Set the customizer groups.
	 */
	public void setCustomizerGroups(List<String> perGroups) throws ConfigException {
		// resolve the groups before touching the stored entries
		Set<String> resolvedGroups = resolveGroups(perGroups);

		// then delete all old entries
		CustomizerGroupEntity oldEntries[] = activeObjects.find(CustomizerGroupEntity.class);

		// Same replace-all rule as the permitted groups: an empty list removes every entry.
		activeObjects.delete(oldEntries);

		// create all entries for the current resolved groups
		for (String resolvedName : resolvedGroups) {
			// now add the group
			CustomizerGroupEntity pe = activeObjects.create(CustomizerGroupEntity.class);
			pe.setName(resolvedName);
			pe.save();
		}

		// clear the cache
		customizerGroupsCache.clear();
	}

	/**
	 * Set the Calculated Values groups.
	 */
	public void setCalculatedValuesGroups(List<String> perGroups) throws ConfigException {
		// resolve the groups before touching the stored entries
		Set<String> resolvedGroups = resolveGroups(perGroups);

		// then delete all old entries
		CalculatedValuesGroupEntity oldEntries[] = activeObjects
				.find(CalculatedValuesGroupEntity.class);

		// Same replace-all rule as the permitted groups: an empty list removes every entry.
		activeObjects.delete(oldEntries);

		// create all entries for the current resolved groups
		for (String resolvedName : resolvedGroups) {
			// now add the group
			CalculatedValuesGroupEntity pe = activeObjects.create(CalculatedValuesGroupEntity.class);
			pe.setName(resolvedName);
			pe.save();
		}

		// clear the cache
		calculatedValuesGroupsCache.clear();
	}

	/**
	 * Check if the given user is in a permitted group.
	 */
	public Boolean userInPermittedGroups(AppUser user) {
		if (user == null) {
			return false;
		}

		// Copied into a new set so retainAll does not change the collection returned by the
		// manager. Names match exactly; true if at least one group is shared.
		Set<String> usersGroups = new HashSet<String>(
				appPermissionsAndGroupsManager.getGroupNamesForUser(user));
		usersGroups.retainAll(getPermittedGroups());

		return usersGroups.size() > 0;
	}

	/**
	 * Check if the given user is in a customizer group.
	 */
	public boolean userInCustomizerGroups(AppUser user) {
		if (user == null) {
			return false;
		}

		// Same copy-and-intersect check as userInPermittedGroups, against the customizer groups.
		Set<String> usersGroups = new HashSet<String>(
				appPermissionsAndGroupsManager.getGroupNamesForUser(user));
		usersGroups.retainAll(getCustomizerGroups());

		return usersGroups.size() > 0;
	}

	/**
	 * Check if the given user is in a Calculated Values group.
	 */
	public boolean userInCalculatedValuesGroups(AppUser user) {
		if (user == null) {
			return false;
		}

		// Same copy-and-intersect check as userInPermittedGroups, against the Calculated Values
		// groups.
		Set<String> usersGroups = new HashSet<String>(
				appPermissionsAndGroupsManager.getGroupNamesForUser(user));
		usersGroups.retainAll(getCalculatedValuesGroups());

		return usersGroups.size() > 0;
	}

	/**
	 * Reset the caches for this node only.
	 */
	public void resetCaches() {
		resetCachesWithCustomFields(false);
	}

	private void resetCachesWithCustomFields(final boolean setup) {
		log.debug("Resetting all caches");

		PooledConnection pooledConnection = null;
		try {
			pooledConnection = connectionFactory.getDefaultConnection();
			// make sure tracker knows about all custom fields
			customFieldTrackerManager.registerAllCustomFields(pooledConnection, setup);
		} catch (SQLException e) {
			// Logged only; the template maps and app caches below are still reset.
			log.error("Could not fetch connection to get list of custom fields", e);
		} finally {
			// Runs also when no connection was obtained and the variable is still null.
			AppUtil.optionallyCloseConnectionEatExceptions(pooledConnection);
		}

		reportTemplateManager.resetQueryGroupingAndViewMaps();

		// reset the app caches
		delegatingDataManager.resetCaches();
	}

	/**
	 * Reset the caches on all nodes in the cluster.
	 */
	public void resetAllNodeCaches() {
		log.debug("Notifying all nodes to reset caches");

		// "resetCaches" must match the callback name registered in afterPropertiesSet.
		delegatingDataManager.sendClusterMessage("dataplane", "resetCaches");

		// now perform for our node
		resetCaches();
	}

	/**
	 * Check if debug logging is enabled.
	 */
	public boolean debugLoggingEnabled() {
		// Reports the effective level, so a DEBUG level inherited from a parent logger also
		// counts.
		return org.apache.log4j.Logger.getLogger("com.syverix.dataplane").isDebugEnabled();
	}

	/**
	 * Enable/disable debug logging for all nodes.
	 */
	public void enableDebugLogging(boolean enable) {
		// Applied locally first; other nodes apply it through their callbacks.
		setDebugLogging(enable);

		// apply the setting on other nodes as well
		delegatingDataManager.sendClusterMessage("dataplane",
				enable ? "debugEnabled" : "debugDisabled");
	}

	private void setDebugLogging(boolean enable) {
		// store in persisted settings so we know what mode we should be in after
		// a restart
		configManager.setPSBooleanValue(
				"com.syverix.dataplane.admin.debugLoggingEnabled", enable);

		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.syverix.dataplane");

		if (enable) {
			// Set before logging so the message below is written at debug level.
			logger.setLevel(Level.DEBUG);
			log.debug("Debug logging enabled!");
		} else {
			// set our logger to "not set"
			log.debug("Debug logging reverted to Jira default level.");
			// A null level makes this logger inherit its level from its parents again.
			logger.setLevel(null);
		}
	}
}
