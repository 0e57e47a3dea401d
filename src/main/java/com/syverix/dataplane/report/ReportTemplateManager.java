package com.syverix.dataplane.report;

import com.syverix.dataplane.GroupingEntry;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.ReportRegistry;
import com.syverix.dataplane.ViewEntry;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A component that manages all report templates/types on this server,
 * along with the query templates, views and groupings they provide.
 */
@Component
public class ReportTemplateManager {
	
	private static final Logger logger = LoggerFactory.getLogger(ReportTemplateManager.class);

	private I18nResolver i18nResolver;
	private ConfigManager configManager;
	
	/**
	 * Insertion order is kept, so getTemplates and getReportProperties return templates in
	 * registration order.
	 */
	private Set<ReportConfigs> templates;
	
	/**
	 * QueryTemplates indexed by their globally unique key, along with the
	 * registered QueryViews and QueryGroupings indexed by their composite keys.
	 */
	private Map<String, QueryTemplate> queryTemplatesByKey;
	private Map<String, QueryView> queryViewsByKey;
	private Map<String, QueryGrouping> queryGroupingsByKey;
	
	public ReportTemplateManager(@ComponentImport I18nResolver i18nResolver, ConfigManager configManager) {
		this.i18nResolver = i18nResolver;
		this.configManager = configManager;
		this.templates = new LinkedHashSet<ReportConfigs>();
		this.queryTemplatesByKey = new ConcurrentHashMap<String, QueryTemplate>();
		this.queryViewsByKey = new ConcurrentHashMap<String, QueryView>();
		this.queryGroupingsByKey = new ConcurrentHashMap<String, QueryGrouping>();
		
	}
	
	/**
	 * Fresh maps are rebuilt only from the registered report templates. Views and groupings added
	 * through the addAdditional methods are dropped. Query templates are re-registered as the same
	 * instances, so the duplicate check accepts them.
	 */
	public void resetQueryGroupingAndViewMaps() {
		logger.debug("Resetting query grouping and view maps");
		this.queryViewsByKey = new ConcurrentHashMap<String, QueryView>();
		this.queryGroupingsByKey = new ConcurrentHashMap<String, QueryGrouping>();
		for (ReportConfigs reportTemplate : templates) {
			registerQueryTemplates(reportTemplate);
		}
	}
	
	public ReportProperties buildReportProperties(ReportConfigs reportTemplate) {
		return new ReportProperties(
				reportTemplate.getNameKey().toText(i18nResolver),
				reportTemplate.getSummaryKey().toText(i18nResolver),
				reportTemplate.getDescriptionKey().toText(i18nResolver),
				reportTemplate.getUsageKey().toText(i18nResolver),
				reportTemplate.getShortDescriptionKey().toText(i18nResolver),
				reportTemplate.getThumbnail().toUri(),
				reportTemplate.getKey(),
				reportTemplate.getNameKey().toText(i18nResolver),
				reportTemplate.getTags());
	}
	
	public List<ReportProperties> getReportProperties() {
		List<ReportProperties> toReturn = new ArrayList<ReportProperties>(templates.size());
		for (ReportConfigs reportTemplate : templates) {
			toReturn.add(buildReportProperties(reportTemplate));
		}
		return toReturn;
	}
	
	public ReportProperties getReportProperties(String reportKey) {
		ReportConfigs reportTemplate = getTemplate(reportKey);
		ReportProperties toReturn = null;
		if (reportTemplate != null) {
			toReturn = buildReportProperties(reportTemplate);
		}
		return toReturn;
	}
	
	/**
	 * Calculated-value keys are not prefixed and are shared by all templates. Other keys become
	 * e.g. "issues" + "count" -> "issues:count".
	 */
	public static String getCompositeQueryViewKey(String queryTemplateKey, String queryViewKey) {
		if (ReportParameters.isCalculatedValueKey(queryViewKey)) {
			return queryViewKey;
		} else {
			return queryTemplateKey + ":" + queryViewKey;
		}
	}
	
	public static String getCompositeQueryGroupingKey(QueryTemplate queryTemplate, String queryGroupingKey) {
		if (ReportParameters.isCalculatedValueKey(queryGroupingKey)) {
			return queryGroupingKey;
		}
		// With no query template the prefix is "none", e.g. "none:status".
		String templateKey = queryTemplate != null ? queryTemplate.getName() : "none";
		return templateKey + ":" + queryGroupingKey;		
	}
	
	/**
	 * Initializes the report template data with the default values 
	 * for the known report types.
	 */
	public void startup() {
		registerTemplates(ReportRegistry.getReports());
	}
	
	/**
	 * Adds (and checks for duplicate keys) the given list of report templates
	 * to the register;
	 * @param reports
	 */
	private void registerTemplates(Collection<ReportConfigs> reports) {
		// The setting is read once per call. Experimental reports are then skipped entirely, so
		// they are neither listed nor have their query templates registered.
		boolean experimentalReportsEnabled = configManager.isExperimentalReportsEnabled();
		for (ReportConfigs reportTemplate : reports) {
			// This compares by ReportConfigs equality. Templates skipped as experimental are not
			// in the set, so their duplicates are not detected.
			if (templates.contains(reportTemplate)) {
				throw new RuntimeException("Cannot add template with duplicate key: " + reportTemplate.getKey());
			}
			String key = reportTemplate.getKey();
			// A valid key starts with "reportKey.", has a lowercase letter next and ends with
			// "Report", e.g. "reportKey.ageReport". The two keys below are the only exceptions. A
			// key of exactly "reportKey." makes charAt throw StringIndexOutOfBoundsException.
			if (!(key.startsWith("reportKey.") && Character.isLowerCase(key.charAt("reportKey.".length())) && key.endsWith("Report")) &&
					!key.equals("reportKey.timeFromStatusDirectToStatus") &&
					!key.equals("reportKey.timeFromStatusIndirectToStatus")) {
				throw new IllegalArgumentException("Report key is invalid: " + key);
			}
			boolean isExperimental = reportTemplate.getTags().contains("experimental");
			if (experimentalReportsEnabled || !isExperimental) {
				// The template is added before its query templates, so a duplicate thrown there
				// leaves it and earlier entries registered.
				templates.add(reportTemplate);
				this.registerQueryTemplates(reportTemplate);
			}
		}
	}
	
	private void registerQueryTemplates(ReportConfigs reportTemplate) {
		for (QueryTemplate templ : reportTemplate.getQueries()) {
			QueryTemplate registeredTemplate = queryTemplatesByKey.get(templ.getName());
			// This is an identity comparison. Re-registering the same instance is allowed, but a
			// different object with the same name throws.
			if (registeredTemplate != null && registeredTemplate != templ) {
				throw new RuntimeException("Cannot add QueryTemplate with duplicate key: " + templ.getName()
									+ " from ReportTemplate " + reportTemplate.getKey() + " (QueryTemplate keys must be globally unique)");
			}
			this.queryTemplatesByKey.put(templ.getName(), templ);
			// Register different query views
			for (QueryView view : templ.getViews()) {
				this.registerQueryView(templ, view);
			}
			// Register different query groupings
			if (templ.hasGroupings()) {
				for (QueryGrouping grouping : templ.getGroupings()) {
					this.registerQueryGrouping(templ, grouping);
				}
			}
		}
	}
	
	/**
	 * Registers multiple QueryGroupings into the DataPlane, such that they will be available to all users.
	 * This method is useful to add custom QueryGroupings.
	 * @param queryGroupings
	 */
	public void addAdditionalQueryGroupings(QueryTemplate queryTemplate, List<QueryGrouping> queryGroupings) {
		for (QueryGrouping qg : queryGroupings) {
			this.registerQueryGrouping(queryTemplate, qg);
		}
	}
	
	/**
	 * Registers the multiple GroupingTemplates into the DataPlane, such that they will be available to all users.
	 * This is currently useful for adding custom QueryGroupings.
	 */
	public void addAdditionalQueryGroupings(List<GroupingEntry> groupingsAndTemplates) {
		for (GroupingEntry gt : groupingsAndTemplates) {
			addAdditionalQueryGroupings(gt);
		}
	}
	
	public void addAdditionalQueryGroupings(GroupingEntry gt) {
		this.registerQueryGrouping(gt.getScope(), gt.getGrouping());
	}
	
	/**
	 * Registers multiple QueryViews with the provided QueryTemplate, such that they will be available to all users.
	 * This method is useful to add custom QueryViews.
	 * @param queryTemplate
	 * @param queryViews
	 */
	public void addAdditionalQueryViews(QueryTemplate queryTemplate, List<QueryView> queryViews) {
		for (QueryView qv : queryViews) {
			this.registerQueryView(queryTemplate, qv);
		}
	}
	
	
	/**
	 * Registers the multiple ViewTemplates into the DataPlane, such that they will be available to all users.
	 * This is currently useful for adding custom QueryViews.
	 */
	public void addAdditionalQueryViews(List<ViewEntry> viewsAndTemplates) {
		for (ViewEntry vt : viewsAndTemplates) {
			addAdditionalQueryViews(vt);
		}
	}
	
	public void addAdditionalQueryViews(ViewEntry vt) {
		this.registerQueryView(vt.getScope(), vt.getView());
	}
	
	private void registerQueryView(QueryTemplate templ, QueryView qv) {
		String queryViewKey = getCompositeQueryViewKey(templ.getName(), qv.getKey());
		// Views are compared with equals, not identity. An equal view replaces the stored one.
		if (queryViewsByKey.containsKey(queryViewKey) && !queryViewsByKey.get(queryViewKey).equals(qv)) {
			throw new RuntimeException("The QueryView named " + qv.getKey() + " in QueryTemplate " + templ.getName() + " contains a duplicate QueryView key, but the underlying object is not the same.");
		}
		queryViewsByKey.put(queryViewKey, qv);
	}
	
	private void registerQueryGrouping(QueryTemplate templ, QueryGrouping qg) {
		String queryGroupingKey = getCompositeQueryGroupingKey(templ, qg.getKey());
		// Groupings, like views, are compared with equals. An equal grouping replaces the stored
		// one.
		if (this.queryGroupingsByKey.containsKey(queryGroupingKey) && !this.queryGroupingsByKey.get(queryGroupingKey).equals(qg)) {
			QueryGrouping conflictingGrouping = this.queryGroupingsByKey.get(queryGroupingKey);
			throw new RuntimeException("Tried to add two QueryGroupings with the same key (" + queryGroupingKey + "), but different objects!");
		}
		this.queryGroupingsByKey.put(queryGroupingKey, qg);
	}
	
	public List<ReportConfigs> getTemplates() {
		// A copy is returned, so callers can't change the registered set.
		return new ArrayList<ReportConfigs>(this.templates);
	}
	
	public QueryTemplate getQueryTemplateByKey(String key) {
		return this.queryTemplatesByKey.get(key);
	}
	
	public QueryView getQueryViewByKey(String compositeQueryViewKey) {
		return this.queryViewsByKey.get(compositeQueryViewKey);
	}
	
	public QueryGrouping getQueryGroupingByKey(String compositeQueryGroupingKey) {
		return this.queryGroupingsByKey.get(compositeQueryGroupingKey);
	}
	
	/**
	 * Returns the report template with the given key, or
	 * null if one can't be found.
	 * @param key
	 * @return
	 */
	public ReportConfigs getTemplate(String key) {
		// This is a linear scan that returns the first match. A null key matches nothing.
		for (ReportConfigs reportTemplate : templates) {
			if (reportTemplate.getKey().equals(key)) {
				return reportTemplate;
			}
		}
		return null;
	}
	
	/**
	 * Returns all QueryTemplates for the Report identified by the given key
	 * @param reportKey
	 * @return
	 * @throws InvalidQueryTemplateException
	 */
	public List<QueryTemplate> getAllQueryTemplatesForReportTemplateByKey(String reportKey) throws InvalidQueryTemplateException {
		// Both a null and an empty key are rejected here.
		if (StringUtils.isEmpty(reportKey)) {
			throw new InvalidQueryTemplateException("No report template selected");
		}
		
		ReportConfigs reportTemplate = getTemplate(reportKey);
		if (reportTemplate == null) {
			throw new InvalidQueryTemplateException("Could not find report template with key " + reportKey);
		}
		
		return reportTemplate.getQueries();
	}	
}
