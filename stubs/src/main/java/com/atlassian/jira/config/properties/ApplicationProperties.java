// Stand-in for the host's API (Jira): Jira's application properties.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);
}
