// Stand-in for the host's API (Jira): the errors of a Jira Software service call.
package com.atlassian.greenhopper.model.validation;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollection {
    private final List<String> messages = new ArrayList<>();

    public void addErrorMessage(String message) {
        messages.add(message);
    }

    public boolean hasErrors() {
        return !messages.isEmpty();
    }

    /** The messages concern the call as a whole (none concerns a field). */
    public boolean hasGlobalErrors() {
        return !messages.isEmpty();
    }
}
