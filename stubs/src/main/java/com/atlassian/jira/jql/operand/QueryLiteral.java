// Stand-in for the host's API (Jira): a literal value produced by a JQL function.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.FunctionOperand;

public class QueryLiteral {
    private final FunctionOperand sourceOperand;
    private final String stringValue;

    public QueryLiteral(FunctionOperand sourceOperand, String stringValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
    }

    public FunctionOperand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }
}
