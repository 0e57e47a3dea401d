// Stand-in for the host's API (Jira): a user group of the directory.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
