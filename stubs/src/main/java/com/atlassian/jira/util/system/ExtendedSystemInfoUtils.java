// Stand-in for the host's API (Jira): the extended system information (usage statistics, properties).
package com.atlassian.jira.util.system;

import java.util.Map;

public interface ExtendedSystemInfoUtils {
    Map<String, String> getProps();

    Map<String, String> getUsageStats();
}
