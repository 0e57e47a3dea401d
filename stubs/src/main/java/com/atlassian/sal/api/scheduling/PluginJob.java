// Stand-in for the host's API (Jira): a job run by the plug-in scheduler.
package com.atlassian.sal.api.scheduling;

import java.util.Map;

public interface PluginJob {
    void execute(Map<String, Object> jobDataMap);
}
