// Stand-in for the host's API (Jira): a user of the application.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getEmailAddress();

    String getDisplayName();

    boolean isActive();
}
