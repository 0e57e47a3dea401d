// Stand-in for the host's API (Jira): the columns shared entities (filters, dashboards) can be sorted by.
package com.atlassian.jira.sharing;

public enum SharedEntityColumn {
    /**
     * Only NAME is defined here; Jira's own enum has more columns, such as OWNER.
     */
    NAME
}
