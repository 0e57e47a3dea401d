// Stand-in for the host's API (Jira): a JQL function that sanitises its operand for users who may not see it.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.operand.FunctionOperand;

public interface ClauseSanitisingJqlFunction extends JqlFunction {
    FunctionOperand sanitiseOperand(ApplicationUser searcher, FunctionOperand operand);

    FunctionOperand sanitiseOperand(User searcher, FunctionOperand operand);
}
