// Stand-in for the host's API (Jira): an issue constant (type, status, priority, resolution).
package com.atlassian.jira.issue;

public interface IssueConstant {
    String getId();

    String getName();

    String getNameTranslation(String locale);

    Long getSequence();
}
