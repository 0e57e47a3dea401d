// Stand-in for the host's API (Jira): one changed item of an issue's history.
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

/**
 * Jira's ChangeItemBean has setters and the field-type constants STATIC_FIELD and CUSTOM_FIELD;
 * this stub is immutable and has neither.
 */
public class ChangeItemBean {
    private final String fieldType;
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    private final String toString;
    private final Timestamp created;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString,
                          Timestamp created) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
        this.created = created;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    public Timestamp getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return fieldType + ":" + field + " " + fromString + " -> " + toString;
    }
}
