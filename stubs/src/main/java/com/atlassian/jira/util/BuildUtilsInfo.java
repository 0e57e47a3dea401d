// Stand-in for the host's API (Jira): information about the running Jira build.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
    String getVersion();

    String getCurrentBuildNumber();
}
