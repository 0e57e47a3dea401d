// Stand-in for the host's API (Jira): an issue link type.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();

    String getName();

    String getInward();

    String getOutward();

    boolean isSubTaskLinkType();
}
