// Stand-in for the host's API (Jira): a set of error and warning messages.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    boolean hasAnyErrors();

    Set<String> getErrorMessages();

    void addErrorMessage(String errorMessage);
}
