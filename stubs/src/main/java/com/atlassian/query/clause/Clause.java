// Stand-in for the host's API (Jira): a clause of the where part of a JQL query; its toString is its JQL.
package com.atlassian.query.clause;

public interface Clause {
}
