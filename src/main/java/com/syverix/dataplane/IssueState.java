/*
 * Holds a mutable snapshot of one issue's fields, along with the id of the change that last set
 * each field and a map of custom field values with their change ids. Two dirty flags track
 * mutation. changed is raised by any setter that actually alters a value. valuesChanged is raised
 * only by the custom field setters and by setChanged. Neither flag is cleared except by setChanged
 * and the constructors, so callers can apply many updates and then check once. The copy
 * constructors start the copy clean, optionally dropping every change id.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IssueState
{
    /**
     * An inner, non-static class pairing a custom field's values with the id of the change that
     * set them. Either part may be null when only the other has been set.
     */
    public class FieldEntry
    {
        public Long groupId;
        public CustomFieldKey[] values;

        public FieldEntry(CustomFieldKey[] values, Long groupId) {
            this.values = values;
            this.groupId = groupId;
        }
    }

    private long id;
    private Timestamp created;
    private long issueId;
    private String assignee;
    private long priority;
    private long resolution;
    private long status;
    private long issueType;
    private Long timeEstimate;
    private Long timeOriginalEstimate;
    private Long timeSpent;
    private Timestamp entered;

    // Id of the last change that set each value (if applicable)
    private Long assigneeChangeId;
    private Long priorityChangeId;
    private Long resolutionChangeId;
    private Long statusChangeId;
    private Long issueTypeChangeId;
    private Long timeEstimateChangeId;
    private Long timeOriginalEstimateChangeId;
    private Long timeSpentChangeId;

    // Values of each custom field and the id of the change that last set them
    private Map<String, FieldEntry> fieldStates;

    /**
     * Starts false and becomes true on the first setter call whose value differs from the stored
     * one.
     */
    private Boolean changed;
    private Boolean valuesChanged;

    public IssueState(final long issueId) {
        this.issueId = issueId;
        fieldStates = new HashMap<String, FieldEntry>();
        changed = false;
        valuesChanged = false;

    }

    /**
     * Builds new map entries, but each entry still shares the same values array as the source.
     * Change ids are carried over only when withChangeIds is true.
     */
    private Map<String, FieldEntry> copyFieldStates(final Map<String, FieldEntry> states, final Boolean withChangeIds)
    {
        Map<String, FieldEntry> fs = new HashMap<String, FieldEntry>();
        for (Map.Entry<String, FieldEntry> entry : states.entrySet()) {
            fs.put(entry.getKey(), new FieldEntry(entry.getValue().values, withChangeIds ? entry.getValue().groupId : null));
        }
        return fs;
    }

    public IssueState(final IssueState other) {
        this(other, false);
        changed = false;
        valuesChanged = false;
    }

    // Copy constructor; the change ids are copied only when withChangeIds is set.
    public IssueState(final IssueState other, final Boolean withChangeIds) {
        id = other.id;
        issueId = other.issueId;
        assignee = other.assignee;
        priority = other.priority;
        resolution = other.resolution;
        status = other.status;
        issueType = other.issueType;
        timeEstimate = other.timeEstimate;
        timeOriginalEstimate = other.timeOriginalEstimate;
        timeSpent = other.timeSpent;
        created = other.created;
        entered = other.entered;

        if (withChangeIds) {
            assigneeChangeId = other.assigneeChangeId;
            priorityChangeId = other.priorityChangeId;
            resolutionChangeId = other.resolutionChangeId;
            statusChangeId = other.statusChangeId;
            issueTypeChangeId = other.issueTypeChangeId;
            timeEstimateChangeId = other.timeEstimateChangeId;
            timeOriginalEstimateChangeId = other.timeOriginalEstimateChangeId;
            timeSpentChangeId = other.timeSpentChangeId;
        }

        fieldStates = copyFieldStates(other.fieldStates, withChangeIds);

        changed = false;
        valuesChanged = false;
    }

    /**
     * A known field is replaced, and both flags raised, only when sameKeys reports a difference. A
     * field seen for the first time is always added and marks the state dirty, with no change id
     * yet.
     */
    public void setCustomFieldValues(final String fieldId, final CustomFieldKey[] fieldKeyPair) {
        if (fieldStates.containsKey(fieldId)) {
            if (! CustomFieldKey.sameKeys(fieldStates.get(fieldId).values, fieldKeyPair)) {
                changed = true;
                valuesChanged = true;
                fieldStates.get(fieldId).values = fieldKeyPair;
            }
        }
        else {
            changed = true;
            valuesChanged = true;
            fieldStates.put(fieldId, new FieldEntry(fieldKeyPair, null));
        }
    }

    /**
     * Never returns null: an unknown field, or one that has only a change id, yields
     * CustomFieldKey.DEFAULTS.
     */
    public CustomFieldKey[] getCustomFieldValues(final String fieldId) {
        FieldEntry ent = fieldStates.get(fieldId);
        return ent != null && ent.values != null ? ent.values : CustomFieldKey.DEFAULTS;
    }

    /**
     * For a known field the id is always overwritten, but the flags are raised only when the old
     * id was null or numerically different. A new field gets an entry with null values and raises
     * changed only, not valuesChanged.
     */
    public void setCustomFieldChangeId(final String fieldId, final long groupId) {
        if (fieldStates.containsKey(fieldId)) {
            Long ident = fieldStates.get(fieldId).groupId;
            if (ident == null || ident != groupId) {
                valuesChanged = true;
                changed = true;
            }

            fieldStates.get(fieldId).groupId = groupId;
        }
        else {
            changed = true;
            fieldStates.put(fieldId, new FieldEntry(null, groupId));
        }
    }

    /**
     * Returns null both for an unknown field and for a field whose values were set without a
     * change id.
     */
    public Long getCustomFieldChangeId(final String fieldId) {
        FieldEntry entry = fieldStates.get(fieldId);
        return entry != null ? entry.groupId : null;
    }

    /**
     * Returns the map's live key view, so the set reflects later additions to fieldStates.
     */
    public Set<String> getCustomFieldNames() {
        return fieldStates.keySet();
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        // Like every scalar setter below, this compares before assigning, so setting the current
        // value leaves changed untouched.
        if (this.id != id) changed = true;
        this.id = id;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(final String assignee) {
        if (!AppUtil.nullPermittingEquals(this.assignee, assignee)) changed = true;
        this.assignee = assignee;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(final long priority) {
        if (this.priority != priority) changed = true;
        this.priority = priority;
    }

    public long getResolution() {
        return resolution;
    }

    public void setResolution(final long resolution) {
        if (this.resolution != resolution) changed = true;
        this.resolution = resolution;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(final long status) {
        if (this.status != status) changed = true;
        this.status = status;
    }

    public long getIssueType() {
        return issueType;
    }

    public void setIssueType(final long issueType) {
        if (this.issueType != issueType) changed = true;
        this.issueType = issueType;
    }

    public Long getTimeEstimate() {
        return timeEstimate;
    }

    public void setTimeEstimate(final Long timeEstimate) {
        // The Long and Timestamp setters compare through AppUtil.nullPermittingEquals rather than
        // ==, since they hold objects.
        if (!AppUtil.nullPermittingEquals(timeEstimate, this.timeEstimate)) changed = true;
        this.timeEstimate = timeEstimate;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(final Long timeSpent) {
        if (!AppUtil.nullPermittingEquals(timeSpent, this.timeSpent)) changed = true;
        this.timeSpent = timeSpent;
    }

    public Long getTimeOriginalEstimate() {
        return timeOriginalEstimate;
    }

    public void setTimeOriginalEstimate(final Long timeOriginalEstimate) {
        if (!AppUtil.nullPermittingEquals(timeOriginalEstimate, this.timeOriginalEstimate)) changed = true;
        this.timeOriginalEstimate = timeOriginalEstimate;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(final Timestamp created) {
        if (!AppUtil.nullPermittingEquals(this.created, created)) changed = true;
        this.created = created;
    }

    public Timestamp getEntered() {
        return entered;
    }

    public void setEntered(final Timestamp entered) {
        if (!AppUtil.nullPermittingEquals(this.entered, entered)) changed = true;
        this.entered = entered;
    }

    public Long getAssigneeChangeId() {
        return assigneeChangeId;
    }

    public void setAssigneeChangeId(final Long assigneeChangeId) {
        if (!AppUtil.nullPermittingEquals(this.assigneeChangeId, assigneeChangeId)) changed = true;
        this.assigneeChangeId = assigneeChangeId;
    }

    public Long getPriorityChangeId() {
        return priorityChangeId;
    }

    public void setPriorityChangeId(final Long priorityChangeId) {
        if (!AppUtil.nullPermittingEquals(this.priorityChangeId, priorityChangeId)) changed = true;
        this.priorityChangeId = priorityChangeId;
    }

    public Long getResolutionChangeId() {
        return resolutionChangeId;
    }

    public void setResolutionChangeId(final Long resolutionChangeId) {
        if (!AppUtil.nullPermittingEquals(this.resolutionChangeId, resolutionChangeId)) changed = true;
        this.resolutionChangeId = resolutionChangeId;
    }

    public Long getStatusChangeId() {
        return statusChangeId;
    }

    public void setStatusChangeId(final Long statusChangeId) {
        if (!AppUtil.nullPermittingEquals(this.statusChangeId, statusChangeId)) changed = true;
        this.statusChangeId = statusChangeId;
    }

    public Long getIssueTypeChangeId() {
        return issueTypeChangeId;
    }

    public void setIssueTypeChangeId(final Long issueTypeChangeId) {
        if (!AppUtil.nullPermittingEquals(this.issueTypeChangeId, issueTypeChangeId)) changed = true;
        this.issueTypeChangeId = issueTypeChangeId;
    }

    public Long getTimeEstimateChangeId() {
        return timeEstimateChangeId;
    }

    public void setTimeEstimateChangeId(final Long timeEstimateChangeId) {
        if (!AppUtil.nullPermittingEquals(this.timeEstimateChangeId, timeEstimateChangeId)) changed = true;
        this.timeEstimateChangeId = timeEstimateChangeId;
    }

    public Long getTimeOriginalEstimateChangeId() {
        return timeOriginalEstimateChangeId;
    }

    public void setTimeOriginalEstimateChangeId(final Long timeOriginalEstimateChangeId) {
        if (!AppUtil.nullPermittingEquals(this.timeOriginalEstimateChangeId, timeOriginalEstimateChangeId)) changed = true;
        this.timeOriginalEstimateChangeId = timeOriginalEstimateChangeId;
    }

    public Long getTimeSpentChangeId() {
        return timeSpentChangeId;
    }

    public void setTimeSpentChangeId(final Long timeSpentChangeId) {
        if (!AppUtil.nullPermittingEquals(this.timeSpentChangeId, timeSpentChangeId)) changed = true;
        this.timeSpentChangeId = timeSpentChangeId;
    }

    public Boolean getChanged() {
        return changed;
    }

    public Boolean getValuesChanged() {
        return valuesChanged;
    }

    /**
     * Sets both flags to the same value, so clearing changed also clears valuesChanged.
     */
    public void setChanged(final Boolean changed) {
        this.changed = changed;
        valuesChanged = changed;
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields, and renders entered as a Date.
        return "IssueState{" +
                "id=" + id +
                ", issueId=" + issueId +
                ", status=" + status +
                ", assignee=" + assignee +
                ", resolution=" + resolution +
                ", entered=" + (entered != null ? new Date(entered.getTime()) : "null") +
                '}';
    }

}
