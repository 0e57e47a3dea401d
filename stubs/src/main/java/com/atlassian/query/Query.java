// Stand-in for the host's API (Jira): a parsed JQL query.
package com.atlassian.query;

public interface Query {
}
