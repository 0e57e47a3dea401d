// Stand-in for the host's API (Jira): a user of the directory (before ApplicationUser).
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();
}
