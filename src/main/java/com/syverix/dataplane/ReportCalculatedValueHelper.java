/*
 * Supplies field values for calculated values from two sources. One is a result Matrix whose first
 * column holds issue ids. The other is issue data (issues, custom field values, subtasks) loaded
 * in bulk for the current set of issue ids. loadMatrix must run before getFieldValue. Issue-backed
 * lookups load on first use and stay cached until setIssueIds replaces the id set and clears every
 * cache. Each bulk load is wrapped in a Profiler section.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.report.generator.CustomFieldBulkLoader;
import com.syverix.dataplane.report.generator.IssueLinkHelper;
import com.syverix.dataplane.util.DataColumn;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportCalculatedValueHelper {
	private IssueManager issueManager;
	private CustomFieldBulkLoader customFieldLoader;
	private IssueLinkHelper issueLinkHelper;
	private Matrix matrix;
	private DataColumn keyColumn;
	private List<String> fieldNames;
	/**
	 * Each resolved column is stored twice, under the canonical field name and under the alias
	 * used to find it.
	 */
	private Map<String, DataColumn> columnsByName;
	private Map<String, String> fieldAliases;
	private ReportContext calculatedFieldSource;

	private Set<Long> issueIds;

	private Map<Long, Issue> issuesById;
	private Map<CustomField, Map<Long, Object>> customFieldValues;
	private Map<Long, List<Issue>> subtasksByParent;
	/**
	 * Separates "not loaded yet" from "loaded but empty", since issuesById alone cannot tell them
	 * apart.
	 */
	private boolean issuesLoaded;

	public ReportCalculatedValueHelper(IssueManager issueManager, CustomFieldBulkLoader customFieldLoader, IssueLinkHelper issueLinkHelper, List<String> fieldNames, Map<String, String> fieldAliases, ReportContext calculatedFieldSource) {
		this.issueManager = issueManager;
		this.customFieldLoader = customFieldLoader;
		this.issueLinkHelper = issueLinkHelper;
		this.fieldNames = fieldNames;
		this.columnsByName = new HashMap<String, DataColumn>();
		this.fieldAliases = fieldAliases;
		this.calculatedFieldSource = calculatedFieldSource;

		issueIds = new HashSet<Long>();

		issuesById = new HashMap<Long, Issue>();
		customFieldValues = new HashMap<CustomField, Map<Long, Object>>();
		issuesLoaded = false;
	}

	/**
	 * Column 0 is taken as the issue id key column. The first field without a matching column
	 * throws, and columns mapped before it stay in columnsByName.
	 */
	public void loadMatrix(Matrix matrix) throws CustomizerException {
		this.matrix = matrix;
		this.keyColumn = matrix.getColumnByIndex(0);

		for (String fieldName : fieldNames) {
			String alias = fieldAliases.get(fieldName);
			// With no alias configured, the field name itself is the matrix column name.
			if (alias == null) {
				alias = fieldName;
			}

			DataColumn column = matrix.getColumnByName(alias);
			if (column != null) {
				columnsByName.put(DataColumn.toCanonicalName(fieldName), column);
				columnsByName.put(alias, column);
			}
			else {
				throw new CustomizerException("Could not find column corresponding to field " + fieldName);
			}
		}
	}

	public Object getFieldValue(Long issueId, String fieldName) {
		// Looks up by canonical name, so callers may use any spelling that canonicalizes alike; an
		// unmapped field yields a null column.
		DataColumn column = columnsByName.get(DataColumn.toCanonicalName(fieldName));
		int row = matrix.getRowForKey(keyColumn, issueId);
		// A row of -1 means the issue id has no row, and null is returned without reading the
		// matrix.
		Object value = row != -1 ? matrix.getValue(row, column) : null;
		return value;
	}

	public ReportContext getCalculatedFieldSource() {
		return calculatedFieldSource;
	}

	public Set<Long> getIssueIds() {
		return issueIds;
	}

	/**
	 * The set is kept by reference. All caches are reset so the next lookups reload for the new
	 * ids.
	 */
	public void setIssueIds(Set<Long> issueIds) {
		this.issueIds = issueIds;
		issuesLoaded = false;
		issuesById.clear();
		customFieldValues.clear();
		subtasksByParent = null;
	}

	public Issue getIssue(long issueId) {
		loadIssues();
		return issuesById.get(issueId);
	}

	public Object getCustomFieldValue(long issueId, CustomField field) {
		// Unsupported field types return null and are never cached.
		if (!customFieldLoader.isFieldTypeSupported(field.getCustomFieldType())) {
			return null;
		}

		// containsKey rather than a null check, so a field whose bulk load returned null is cached
		// and not fetched again.
		if (!customFieldValues.containsKey(field)) {
			Profiler.startSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:prefetchCFs");
			// Loads this field for every current issue id at once, so each field costs one bulk
			// load per id set.
			Map<Long, Object> values = customFieldLoader.getAllCustomFieldValues(field, getIssueIds());
			customFieldValues.put(field, values);
			Profiler.endSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:prefetchCFs");
		}

		Map<Long, Object> values = customFieldValues.get(field);
		return values != null ? values.get(issueId) : null;
	}

	private void loadIssues() {
		if (issuesLoaded) {
			return;
		}

		Profiler.startSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:loadIssues");
		// Ids the manager returns no issue for stay absent, so getIssue returns null for them.
		for (Issue issue : issueManager.getIssueObjects(issueIds)) {
			issuesById.put(issue.getId(), issue);
		}
		issuesLoaded = true;
		Profiler.endSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:loadIssues");
	}

	public Collection<Issue> getSubtasks(long issueId) {
		List<Issue> subtasks = loadSubtasks().get(issueId);
		// Parents with no subtask entry get an empty list rather than null.
		return subtasks != null ? subtasks : Collections.<Issue>emptyList();
	}

	private Map<Long, List<Issue>> loadSubtasks() {
		// A null map means not loaded; setIssueIds sets it back to null to force a reload.
		if (subtasksByParent != null) {
			return subtasksByParent;
		}

		Profiler.startSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:loadSubtasks");
		subtasksByParent = new HashMap<Long, List<Issue>>();
		Map<Long, IssueLinkHelper.IssueLinkGroup> subtaskIdsByIssueId = issueLinkHelper.getSubtasksForIssues(new ArrayList<Long>(getIssueIds()));
		Set<Long> allSubtaskIds = new HashSet<Long>();
		for (Map.Entry<Long, IssueLinkHelper.IssueLinkGroup> entry : subtaskIdsByIssueId.entrySet()) {
			allSubtaskIds.addAll(entry.getValue().getDestinationIds());
		}

		// One bulk fetch covers the subtask ids of all parents, instead of one fetch per parent.
		List<? extends Issue> subtasks = issueManager.getIssueObjects(allSubtaskIds);
		Map<Long, Issue> subtasksById = new HashMap<Long, Issue>();
		for (Issue issue : subtasks) {
			subtasksById.put(issue.getId(), issue);
		}

		for (Map.Entry<Long, IssueLinkHelper.IssueLinkGroup> entry : subtaskIdsByIssueId.entrySet()) {
			List<Issue> subtasksForIssue = new ArrayList<Issue>();
			List<Long> subtaskIds = entry.getValue().getDestinationIds();
			for (Long subtaskId : subtaskIds) {
				Issue subtask = subtasksById.get(subtaskId);
				// Subtask ids the manager returned no issue for are dropped from the parent's
				// list.
				if (subtask != null) {
					subtasksForIssue.add(subtask);
				}
			}

			subtasksByParent.put(entry.getKey(), subtasksForIssue);
		}
		Profiler.endSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:loadSubtasks");
		return subtasksByParent;
	}
}
