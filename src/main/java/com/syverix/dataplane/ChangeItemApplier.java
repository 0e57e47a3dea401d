/*
 * Replays the rows of one change group from the changeitem table onto an IssueState, reading
 * either the new or the old side of each row. Built-in fields are matched by name and parsed into
 * typed setters. Custom fields are first resolved to a column descriptor and normalized, then
 * stored. When a comparison state is given, each field whose replayed value differs from it gets
 * two updates: its previous change id is filed in the changeKeys map, and its change id becomes
 * the negated id of dstate.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; nothing is kept between calls except what the caller passes
 * in.
 */
public class ChangeItemApplier
{
    private static final Logger logger = LoggerFactory.getLogger(ChangeItemApplier.class);

    /**
     * Turns a field value into an int, answering -1 for null, empty or unparseable text, so bad
     * data never throws here. For example "3" gives 3 and "abc" gives -1; text beyond the int
     * range also gives -1 because parseInt throws for it.
     */
    private static int parseIntOrMinusOne(final String s)
    {
        try {
            if (s == null || StringUtils.isEmpty(s)) {
                return -1;
            }

            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Null or empty text gives null, while unparseable text gives 0, so the two cases stay
     * distinguishable. For example "" gives null, "x" gives 0 and "3600" gives 3600.
     */
    private static Long parseLongOrZero(final String s)
    {
        try {
            if (s == null || StringUtils.isEmpty(s)) {
                return null;
            }

            return Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    /**
     * Adds ident to the set kept under key, creating the set on first use; duplicate items
     * collapse according to ChangeItem's equals and hashCode.
     */
    private static void addChangeKey(final IssueState dstate, final long key, final Map<Long, Set<ChangeItem>> changeKeys, final ChangeItem ident)
    {
        // A null map means the caller is not collecting change keys, so recording is skipped.
        if (changeKeys == null) {
            return;
        }

        Set<ChangeItem> changeItems = changeKeys.get(key);
        if (changeItems == null) {
            changeItems = new HashSet<ChangeItem>();
        }

        changeItems.add(ident);

        // Putting the set back is needed only when it was just created, but doing it every time
        // keeps the map consistent either way.
        changeKeys.put(key, changeItems);
    }

    /**
     * Reads one change group and applies it to dstate. afterEntry selects the new or old value
     * columns, and a null afterEntry fails when unboxed. SQL exceptions escape unchecked through
     * SneakyThrows. Rows are applied in result order, so a later row for the same field overwrites
     * an earlier one. localDstate may be null, which turns off all change-key bookkeeping.
     * customFieldToColumn and customFieldToId must be non-null whenever a custom row appears.
     */
    @SneakyThrows
    public static void applyChangeItems(final PooledConnection conn, final long groupId, final IssueState dstate, final Boolean afterEntry,
                                         final Map<Long, Set<ChangeItem>> changeKeys, final IssueState localDstate,
                                         final Map<String, ColumnDescriptor> customFieldToColumn, final Map<String, String> customFieldToId)
    {
        PreparedStatement itemStatement = null;
        ResultSet itemResults = null;

        try {
            // Both queries return four columns in the same order, so the loop below reads by
            // position without knowing which side was chosen.
            String sql = afterEntry ?
                    "SELECT fieldtype, field, newvalue, newstring FROM [changeitem] WHERE groupid=?" :
                    "SELECT fieldtype, field, oldvalue, oldstring FROM [changeitem] WHERE groupid=?";

            itemStatement = conn.prepareStatement(sql);
            itemStatement.setLong(1, groupId);
            itemResults = itemStatement.executeQuery();

            // Each row is one field change: its type, the field name, a raw value and a display
            // string.
            while (itemResults.next()) {
                String fieldType = itemResults.getString(1);
                String field = itemResults.getString(2);
                String value = itemResults.getString(3);
                String valueString = itemResults.getString(4);

                try {
                    // A null field type is treated the same as a built-in field. The field name
                    // must be non-null here, because equals is called on it.
                    if (fieldType == null || fieldType.equals("jira")) {
                        if (field.equals("assignee")) {
                            dstate.setAssignee(value);
                            // The change-key step runs only when the replayed value differs from
                            // the comparison state. Change ids are stored negated, so negating the
                            // old id recovers the key. For example, an old assignee change id of
                            // -42 files the item under key 42, and the new id becomes minus
                            // dstate's id. The old id must be non-null here, since negating a Long
                            // unboxes it.
                            if (localDstate != null && !AppUtil.nullPermittingEquals(dstate.getAssignee(), localDstate.getAssignee())) {
                                addChangeKey(dstate, -dstate.getAssigneeChangeId(), changeKeys, new ChangeItem("jira", "assignee"));
                                dstate.setAssigneeChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("priority")) {
                            // The numeric built-in fields store -1 when the value is missing or
                            // not a number, so the comparison below treats -1 like any other
                            // value.
                            dstate.setPriority(parseIntOrMinusOne(value));
                            if (localDstate != null && dstate.getPriority() != localDstate.getPriority()) {
                                addChangeKey(dstate, -dstate.getPriorityChangeId(), changeKeys, new ChangeItem("jira", "priority"));
                                dstate.setPriorityChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("resolution")) {
                            dstate.setResolution(parseIntOrMinusOne(value));
                            if (localDstate != null && dstate.getResolution() != localDstate.getResolution()) {
                                addChangeKey(dstate, -dstate.getResolutionChangeId(), changeKeys, new ChangeItem("jira", "resolution"));
                                dstate.setResolutionChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("status")) {
                            dstate.setStatus(parseIntOrMinusOne(value));
                            if (localDstate != null && dstate.getStatus() != localDstate.getStatus()) {
                                addChangeKey(dstate, -dstate.getStatusChangeId(), changeKeys, new ChangeItem("jira", "status"));
                                dstate.setStatusChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("issuetype")) {
                            dstate.setIssueType(parseIntOrMinusOne(value));
                            if (localDstate != null && dstate.getIssueType() != localDstate.getIssueType()) {
                                addChangeKey(dstate, -dstate.getIssueTypeChangeId(), changeKeys, new ChangeItem("jira", "issuetype"));
                                dstate.setIssueTypeChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("timeestimate")) {
                            // Time fields keep null for an empty value and 0 for unparseable text.
                            // They are compared with a null-permitting equality, because they are
                            // Long objects rather than primitives.
                            dstate.setTimeEstimate(parseLongOrZero(value));
                            if (localDstate != null && !AppUtil.nullPermittingEquals(dstate.getTimeEstimate(), localDstate.getTimeEstimate())) {
                                addChangeKey(dstate, -dstate.getTimeEstimateChangeId(), changeKeys, new ChangeItem("jira", "timeestimate") );
                                dstate.setTimeEstimateChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("timespent")) {
                            dstate.setTimeSpent(parseLongOrZero(value));
                            if (localDstate != null && !AppUtil.nullPermittingEquals(dstate.getTimeSpent(), localDstate.getTimeSpent())) {
                                addChangeKey(dstate, -dstate.getTimeSpentChangeId(), changeKeys, new ChangeItem("jira", "timespent"));
                                dstate.setTimeSpentChangeId(-dstate.getId());
                            }
                        }
                        else if (field.equals("timeoriginalestimate")) {
                            dstate.setTimeOriginalEstimate(parseLongOrZero(value));
                            if (localDstate != null && !AppUtil.nullPermittingEquals(dstate.getTimeOriginalEstimate(), localDstate.getTimeOriginalEstimate())) {
                                addChangeKey(dstate, -dstate.getTimeOriginalEstimateChangeId(), changeKeys, new ChangeItem("jira", "timeoriginalestimate"));
                                dstate.setTimeOriginalEstimateChangeId(-dstate.getId());
                            }
                        }
                    }
                    else if (fieldType.equals("custom")) {
                        // Looks up the custom field first by the name stored in the row.
                        ColumnDescriptor cd = customFieldToColumn.get(field);
                        if (cd == null) {
                            // If that name has no column, it is mapped through customFieldToId.
                            // When that succeeds, field is replaced by the mapped id, so every
                            // later read and write below uses it.
                            String trueId = customFieldToId.get(field);
                            if (trueId != null) {
                                cd = customFieldToColumn.get(trueId);
                                field = trueId;
                            }
                        }

                        // Custom rows whose field resolves to no column are silently skipped.
                        if (cd != null) {
                            // The raw value and its display string are paired into one key, then
                            // normalized according to the column's label before storing.
                            CustomFieldKey[] fieldKeyPair = QueryCustomFieldUtil.normalizeValues(cd.getLabel(), field,
                                                                   new CustomFieldKey(value, valueString));
                            dstate.setCustomFieldValues(field, fieldKeyPair);

                            if (localDstate != null) {
                                CustomFieldKey[] existingFieldKeyPair = localDstate.getCustomFieldValues(field);
                                // Unlike the built-in fields, a custom field with no prior change
                                // id gets no change-key entry. It still receives the new negated
                                // change id.
                                if (existingFieldKeyPair == null || ! CustomFieldKey.sameKeys(fieldKeyPair, existingFieldKeyPair) ) {
                                    Long oldChangeId = dstate.getCustomFieldChangeId(field);
                                    if (oldChangeId != null) {
                                        addChangeKey(dstate, -oldChangeId, changeKeys, new ChangeItem("custom", field));
                                    }

                                    dstate.setCustomFieldChangeId(field, -dstate.getId());
                                }
                            }
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // Logs the field type and value for diagnosis, then rethrows so the failure
                    // still reaches the caller.
                    logger.error("Got number exception: field type was " + fieldType + " and value was " + value);
                    throw nfe;
                }
            }
        } finally {
            // The result set is closed before its statement. Both helpers swallow close errors, so
            // they cannot hide an exception already propagating from the try block.
            AppUtil.optionallyCloseResultSetEatExceptions(itemResults);
            AppUtil.optionallyCloseStatementEatExceptions(itemStatement);
        }
    }
}
