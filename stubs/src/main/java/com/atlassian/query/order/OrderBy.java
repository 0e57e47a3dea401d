// Stand-in for the host's API (Jira): the ORDER BY part of a JQL query; its toString is its JQL.
package com.atlassian.query.order;

public interface OrderBy {
}
