// Stand-in for the host's API (Jira): the application's properties (base URL).
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();
}
