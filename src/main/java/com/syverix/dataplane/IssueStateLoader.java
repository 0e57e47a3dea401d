/*
 * Builds IssueState snapshots: loadIssueStates reads the base columns of a batch of issues from
 * the jiraissue table in one query, and addCustomFields then copies selected custom field values
 * from the Jira API into a state. Creation times go to a map the caller supplies instead of into
 * the state. Rows whose ids fail to parse are reported through another caller map rather than
 * thrown. After each addCustomFields pass, the custom field persister's cache is cleared by
 * reflection when the persister is the eager-loading kind.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.EagerLoadingOfBizCustomFieldPersister;
import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueStateLoader
{
    private static final Logger LOG = LoggerFactory.getLogger(IssueStateLoader.class);

    private CustomFieldValuePersister customFieldPersister;
    private CustomFieldManager customFieldManager;
    /**
     * Stored for priority, resolution, status or issue type when the column is null or empty.
     */
    private final long missingValue = -1;

    /**
     * Constructor
     */
    public IssueStateLoader(CustomFieldManager customFieldManager,
                            CustomFieldValuePersister customFieldPersister)
    {
        this.customFieldManager = customFieldManager;
        this.customFieldPersister = customFieldPersister;
    }

    /**
     * Read the initial state of issues out of the DB
     */
    @SneakyThrows
    public Map<Long,IssueState> loadIssueStates(PooledConnection connection,
                                                List<Long> issueIds,
                                                Map<Long,Timestamp> timeCreatePointers,
                                                Map<Long,Exception> loadExceptions)
    {
        // Issues whose row is absent or fails to parse get no entry, so the map may hold fewer
        // than issueIds.size() states.
        Map<Long,IssueState> issueStates = new HashMap<Long,IssueState>(issueIds.size());

        ResultSet rs = null;
        PreparedStatement ps = null;
        Profiler.startSection("indexer", "getBaseIssueStates");
        try {
            Profiler.startSection("indexer", "getBaseIssueStates:fetchIssues");

            // One placeholder is written first and the loop adds one for each further id, so three
            // ids give IN(?,?,?), bound in list order below.
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT assignee, priority, resolution, issuestatus, issuetype, ");
            sb.append("timeestimate, timeoriginalestimate, timespent, created, id FROM [jiraissue] WHERE id IN(?");
            for (int i=1; i<issueIds.size(); i++)
                sb.append(",?");
            sb.append(")");

            ps = connection.prepareStatement(sb.toString());

            for (int i=0; i<issueIds.size(); i++)
                ps.setLong((i+1), issueIds.get(i));

            rs = ps.executeQuery();

            while (rs.next())
            {
                // The id is read before parsing so that a failed row can still be keyed in
                // loadExceptions.
                long issueId = rs.getLong(10);
                try
                {
                    IssueState state = new IssueState(issueId);
                    state.setAssignee(rs.getString(1));
                    String priority = rs.getString(2);
                    String resolution = rs.getString(3);
                    String status = rs.getString(4);
                    String issueType = rs.getString(5);
                    // These columns are read as strings and parsed to long; null or empty text
                    // becomes missingValue, while other non-numeric text throws
                    // NumberFormatException.
                    state.setPriority(StringUtils.isEmpty(priority) ? missingValue : Long.parseLong(priority));
                    state.setResolution(StringUtils.isEmpty(resolution) ? missingValue : Long.parseLong(resolution));
                    state.setStatus(StringUtils.isEmpty(status) ? missingValue : Long.parseLong(status));
                    state.setIssueType(StringUtils.isEmpty(issueType) ? missingValue : Long.parseLong(issueType));
                    state.setTimeEstimate(AppUtil.getNullableLong(rs, 6));
                    state.setTimeOriginalEstimate(AppUtil.getNullableLong(rs, 7));
                    state.setTimeSpent(AppUtil.getNullableLong(rs, 8));
                    // Created stays null in the state; the row's timestamp is handed back through
                    // timeCreatePointers, keyed by issue id.
                    state.setCreated((Timestamp)null);
                    timeCreatePointers.put(issueId, rs.getTimestamp(9));
                    issueStates.put(issueId, state);
                }
                catch (NumberFormatException e)
                {
                    LOG.warn("\"{}\" parsing issue {} data: {}, {}, {}, {}, {}, {}, {}, {}, {}", e, issueId,
                             rs.getString(1), rs.getString(2), rs.getString(3),
                             rs.getString(4), rs.getString(5), rs.getString(6),
                             rs.getString(7), rs.getString(8), rs.getString(9));

                    // The row is skipped, not rethrown; an SQLException instead leaves through
                    // @SneakyThrows without a throws clause.
                    loadExceptions.put(issueId, e);
                }
            }

            Profiler.endSection("indexer", "getBaseIssueStates:fetchIssues");
            return issueStates;
        }
        finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            Profiler.endSection("indexer", "getBaseIssueStates");
        }
    }

    /**
     * Adds to state the value of each custom field on the issue whose untranslated name is in
     * customFieldsToIncludeInHistory, leaving out fields whose value is null. Each value becomes a
     * CustomFieldKey built from the type's changelog value and changelog string, corrected per
     * type below, then normalized into the array stored under the field's name.
     */
    public void addCustomFields(IssueState state,
                                Set<String> customFieldsToIncludeInHistory,
                                Issue issue)
    {
        Profiler.startSection("indexer", "addCustomFieldsToIssueState");
        List<CustomField> customFields = (List<CustomField>)customFieldManager.getCustomFieldObjects(issue);
        for (CustomField cf : customFields)
        {
            if (!customFieldsToIncludeInHistory.contains(cf.getUntranslatedName()))
                continue;

            CustomFieldType customFieldType = cf.getCustomFieldType();
            Object value = cf.getValue(issue);
            if (value != null)
            {
                CustomFieldKey[] customFieldValues;
                String parentChangelogString = customFieldType.getChangelogString(cf, value);
                String childChangelogString = customFieldType.getChangelogValue(cf, value);

                // For text and URL fields, a value that arrives only as the changelog value is
                // moved into the changelog string slot, e.g. (string null, value "abc") becomes
                // (string "abc", value null).
                if ((customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield")) ||
                    (customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:url")))
                {
                    // Some custom fields of type 'textfield', and type 'URL', return their value in
                    // the reverse order from other custom field types.
                    if (parentChangelogString == null) {
                        parentChangelogString = childChangelogString;
                        childChangelogString = null;
                    }
                }

                // Float fields get the opposite correction: a lone changelog string is moved into
                // the value slot.
                if (customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:float"))
                {
                    // Some custom fields of type 'Float' return null for the changelog value,
                    // so use the changelog string in its place.
                    if (childChangelogString == null) {
                        childChangelogString = parentChangelogString;
                        parentChangelogString = null;
                    }
                }

                CustomFieldKey key = new CustomFieldKey(childChangelogString, parentChangelogString);

                // Cascading-select and team fields have label and owner swapped after the key is
                // built.
                if ((customFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect")) ||
                    (customFieldType.getKey().equals("com.tempoplugin.tempo-teams:team.customfield")))
                {
                    String old = key.getLabel();
                    key.setLabel(key.getOwner());
                    key.setOwner(old);
                }
                customFieldValues = QueryCustomFieldUtil.normalizeValues(customFieldType.getKey(),
                                                                         cf.getUntranslatedName(), key);
                state.setCustomFieldValues(cf.getUntranslatedName(), customFieldValues);
            }
        }
        // Runs once per call, after the loop, even when no field matched.
        clearCustomFieldCache();
        Profiler.endSection("indexer", "addCustomFieldsToIssueState");
    }

    /**
     * Only an EagerLoadingOfBizCustomFieldPersister is touched. getDeclaredMethod searches the
     * runtime class alone, so a subclass that does not itself declare clearCache fails the lookup;
     * that failure and any other Throwable is logged and never propagated.
     */
    private void clearCustomFieldCache()
    {
        if (!(customFieldPersister instanceof EagerLoadingOfBizCustomFieldPersister))
            return;

        // Invoke the persister's clearCache method reflectively.
        EagerLoadingOfBizCustomFieldPersister persister = (EagerLoadingOfBizCustomFieldPersister)customFieldPersister;
        try
        {
            Method m = persister.getClass().getDeclaredMethod("clearCache");
            m.setAccessible(true);
            m.invoke(persister);
        }
        catch (Throwable t)
        {
            LOG.error("Could not clear custom field cache", t);
        }
    }
}
