/*
 * Builds the custom field groupings and views that the report's query templates ask for, once,
 * inside the constructor. Each template is checked for grouping and view constants, and the
 * matching QueryCustomFieldUtil builder is called with the matching custom field mapping. Each
 * kind may be filled by only one template; a second template asking for a kind that already holds
 * entries raises InvalidReportObjectException. The results are read through getters, merged into a
 * ReportTemplateManager by addTo, or appended to caller views by withCurrentIssueFields. Kinds no
 * template asks for stay empty lists.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.tempo.TempoWorklogAttribute;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportCustomFieldCatalog {
	private ReportConfigs definition;
	private List<GroupingEntry> currentGroupings;
	private List<GroupingEntry> historicalGroupings;
	private List<GroupingEntry> dateBasisGroupings;
	private List<ViewEntry> currentFloatViews;
	private List<ViewEntry> currentIssueViews;
	private List<ViewEntry> historicalFloatViews;
	private List<ViewEntry> historicalSumFloatViews;
	private List<ViewEntry> flatHistoricalViews;
	private List<ViewEntry> flatTransitionViews;
	private List<GroupingEntry> worklogGroupings;

	public ReportCustomFieldCatalog(ReportConfigs definition,I18nResolver i18nResolver, PooledConnection connection, CustomFieldTrackerManager customFieldTrackerManager, ArsenaleConnectionFactory connectionFactory, DelegatingDataManager dataManager) throws InvalidReportObjectException {
		List<QueryTemplate> queries = definition.getQueries();
		// One id table is shared by every builder call in this constructor.
		CustomFieldIdTable customFieldIdTable = new CustomFieldIdTable(connectionFactory, dataManager);
		this.definition = definition;

		currentGroupings = new ArrayList<GroupingEntry>();
		historicalGroupings = new ArrayList<GroupingEntry>();
		dateBasisGroupings = new ArrayList<GroupingEntry>();
		currentFloatViews = new ArrayList<ViewEntry>();
		currentIssueViews = new ArrayList<ViewEntry>();
		historicalFloatViews = new ArrayList<ViewEntry>();
		historicalSumFloatViews = new ArrayList<ViewEntry>();
		flatHistoricalViews = new ArrayList<ViewEntry>();
		flatTransitionViews = new ArrayList<ViewEntry>();
		worklogGroupings = new ArrayList<GroupingEntry>();

		// Templates are processed in definition order. Each constant is checked on its own, so one
		// template can fill several lists.
		for (QueryTemplate template : queries) {
			if (template.hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant.HISTORICAL)) {
				// The duplicate check tests size, so a first template that produced no entries
				// does not block a later one.
				if (historicalGroupings.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalGroupingsHistorical");
				}

				// Historical groupings use the historical mapping and an empty set of account
				// field ids.
				historicalGroupings = QueryCustomFieldUtil.buildFieldGroupings(connection, i18nResolver, template, true, customFieldIdTable, customFieldTrackerManager.getCustomFieldMappingForHistorical(), null, Collections.<String>emptySet());
			}

			if (template.hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant.CURRENT)) {
				if (currentGroupings.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalGroupingsCurrent");
				}

				// Stays empty unless the template also carries WORKLOG_ATTRIBUTE and at least one
				// worklog attribute is of ACCOUNT type.
				Set<String> accountFieldIds = new HashSet<String>();
				if (template.hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant.WORKLOG_ATTRIBUTE)) {
					for (TempoWorklogAttribute attribute : customFieldTrackerManager.getWorklogAttributes()) {
						if (attribute.getType() == TempoWorklogAttribute.Type.ACCOUNT) {
							// match the id used by the tempo plugin
							accountFieldIds.add("com.tempoplugin.tempo-accounts:accounts.customfield");
							// One matching attribute is enough, since the id added is the same
							// constant each time.
							break;
						}
					}
				}

				// Current groupings use the current mapping and receive the account field ids
				// gathered above.
				currentGroupings = QueryCustomFieldUtil.buildFieldGroupings(connection, i18nResolver, template, false, customFieldIdTable, customFieldTrackerManager.getCustomFieldMappingForCurrent(), null, accountFieldIds);
			}

			if (template.hasViewConstant(QueryTemplateCustomFieldViewConstant.FLOAT_VIEW_OPTIONS)) {
				if (currentFloatViews.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalFloatViews");
				}

				// Float views built from the current mapping, restricted to FLOAT columns.
				currentFloatViews = QueryCustomFieldUtil.buildFieldViews(template, true, customFieldTrackerManager.getCustomFieldMappingForCurrent(), null, DataColumnType.FLOAT);
			}

			if (template.hasViewConstant(QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_SUM_FLOAT_VIEWS)) {
				if (historicalSumFloatViews.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalHistoricalSumFloatViews");
				}

				// Sum views draw on the historical mapping and the shared id table, restricted to
				// FLOAT.
				historicalSumFloatViews = QueryCustomFieldUtil.buildHistoricalSumViews(connection, template, customFieldTrackerManager.getCustomFieldMappingForHistorical(), customFieldIdTable, DataColumnType.FLOAT);
			}

			if (template.hasViewConstant(QueryTemplateCustomFieldViewConstant.FLAT_HISTORICAL_VIEW_OPTIONS)) {
				if (flatHistoricalViews.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference flatHistoricalQueryViews");
				}

				// Flat historical and flat transition views use the same builder and inputs; only
				// the last flag differs, false here and true below.
				flatHistoricalViews = QueryCustomFieldUtil.buildHistoricalViews(connection, template, customFieldTrackerManager.getCustomFieldMappingForHistorical(), customFieldIdTable, null, i18nResolver, false);
			}

			if (template.hasViewConstant(QueryTemplateCustomFieldViewConstant.FLAT_TRANSITION_VIEW_OPTIONS)) {
				if (flatTransitionViews.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference flatTransitionQueryViews");
				}

				flatTransitionViews = QueryCustomFieldUtil.buildHistoricalViews(connection, template, customFieldTrackerManager.getCustomFieldMappingForHistorical(), customFieldIdTable, null, i18nResolver, true);
			}

			if (template.hasViewConstant(QueryTemplateCustomFieldViewConstant.CURRENT_ISSUE_FIELDS)) {
				if (currentIssueViews.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference currentQueryViews");
				}

				// Current issue views use the separate views mapping, not the current or
				// historical one.
				currentIssueViews = QueryCustomFieldUtil.buildFilteredFieldViews(template, customFieldTrackerManager.getCustomFieldMappingForViews());
			}

			if (template.hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant.ADDITIONAL_DATE_BASIS_GROUPINGS)) {
				if (dateBasisGroupings.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalDateBasisGroupings");
				}

				// Built in two passes, DATE then DATE_TIME, and appended to one list, so date
				// entries come first.
				dateBasisGroupings = QueryCustomFieldUtil.buildFieldGroupings(connection, i18nResolver, template, false, customFieldIdTable, customFieldTrackerManager.getCustomFieldMappingForCurrent(), DataColumnType.DATE, Collections.<String>emptySet());
				dateBasisGroupings.addAll(QueryCustomFieldUtil.buildFieldGroupings(connection, i18nResolver, template, false, customFieldIdTable, customFieldTrackerManager.getCustomFieldMappingForCurrent(), DataColumnType.DATE_TIME, Collections.<String>emptySet()));
			}

			if (template.hasViewConstant(QueryTemplateCustomFieldViewConstant.ADDITIONAL_HISTORICAL_FLOAT_VIEWS)) {
				if (historicalFloatViews.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalHistoricalFloatViews");
				}

				// Reset here so the list stays empty when no view carries an
				// UnconfiguredHistoricalJoin.
				historicalFloatViews = new ArrayList<ViewEntry>();
				for (QueryView view : template.getViews()) {
					if (view.getJoin() instanceof UnconfiguredHistoricalJoin) {
						UnconfiguredHistoricalJoin join = (UnconfiguredHistoricalJoin)view.getJoin();
						// Each matching view replaces the previous result. With several such
						// views, only the last join's key is reflected.
						historicalFloatViews = QueryCustomFieldUtil.buildFieldViews(template, false, customFieldTrackerManager.getCustomFieldMappingForCurrent(), join.getKey(), DataColumnType.FLOAT);
					}
				}
			}

			if (template.hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant.WORKLOG_ATTRIBUTE)) {
				if (worklogGroupings.size() > 0) {
					throw new InvalidReportObjectException("Multiple QueryTemplates reference additionalWorklogGroupingsCurrent");
				}

				// Worklog groupings come straight from the tracked worklog attributes.
				worklogGroupings = QueryCustomFieldUtil.buildWorklogAttributes(template, customFieldTrackerManager.getWorklogAttributes());
			}
		}
	}

	public List<GroupingEntry> getCurrentGroupings() {
		return currentGroupings;
	}

	public List<GroupingEntry> getHistoricalGroupings() {
		return historicalGroupings;
	}

	public List<ViewEntry> getCurrentFloatViews() {
		return currentFloatViews;
	}

	public List<ViewEntry> getCurrentIssueViews() {
		return currentIssueViews;
	}

	public List<GroupingEntry> getDateBasisGroupings() {
		return dateBasisGroupings;
	}

	public List<ViewEntry> getHistoricalFloatViews() {
		return historicalFloatViews;
	}

	public List<ViewEntry> getHistoricalSumFloatViews() {
		return historicalSumFloatViews;
	}

	public List<ViewEntry> getFlatHistoricalViews() {
		return flatHistoricalViews;
	}

	public List<ViewEntry> getFlatTransitionViews() {
		return flatTransitionViews;
	}

	/**
	 * Returns a new list in a fixed order: historical float, historical sum, flat historical, flat
	 * transition, current float, current issue.
	 */
	public List<ViewEntry> getAllViews() {
		List<ViewEntry> views = new ArrayList<ViewEntry>();
		views.addAll(getHistoricalFloatViews());
		views.addAll(getHistoricalSumFloatViews());
		views.addAll(getFlatHistoricalViews());
		views.addAll(getFlatTransitionViews());
		views.addAll(getCurrentFloatViews());
		views.addAll(getCurrentIssueViews());
		return views;
	}

	/**
	 * Adds groupings in the order date basis, current, historical, worklog, then every view from
	 * getAllViews.
	 */
	public void addTo(ReportTemplateManager templateManager) {
		templateManager.addAdditionalQueryGroupings(getDateBasisGroupings());
		templateManager.addAdditionalQueryGroupings(getCurrentGroupings());
		templateManager.addAdditionalQueryGroupings(getHistoricalGroupings());
		templateManager.addAdditionalQueryGroupings(getWorklogGroupings());
		templateManager.addAdditionalQueryViews(getAllViews());
	}

	/**
	 * The base list is copied, not changed. Current issue views are appended only when the
	 * definition has that view constant.
	 */
	public List<QueryView> withCurrentIssueFields(List<QueryView> baseViews) {
		List<QueryView> views = new ArrayList<QueryView>();
		views.addAll(baseViews);
		if (definition.hasView(QueryTemplateCustomFieldViewConstant.CURRENT_ISSUE_FIELDS)) {
			views.addAll(ViewEntry.extractViews(getCurrentIssueViews()));
		}
		return views;
	}

	public List<GroupingEntry> getWorklogGroupings() {
		return worklogGroupings;
	}
}
