// Stand-in for the host's API (Jira): a terminal clause of a JQL query (field, operator, operand).
package com.atlassian.query.clause;

public interface TerminalClause extends Clause {
}
