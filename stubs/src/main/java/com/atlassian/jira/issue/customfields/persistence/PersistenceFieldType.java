// Stand-in for the host's API (Jira): the database column kind of a custom field value.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT,
    TYPE_UNLIMITED_TEXT,
    TYPE_DECIMAL,
    TYPE_DATE
}
