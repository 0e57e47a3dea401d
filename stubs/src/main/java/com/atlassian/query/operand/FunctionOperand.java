// Stand-in for the host's API (Jira): a JQL function call as an operand: its name and arguments.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FunctionOperand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = args == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(args));
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return name + "(" + String.join(", ", args) + ")";
    }
}
