// Stand-in for the host's API (Jira): the scheduler of repeating plug-in jobs.
package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.Map;

public interface PluginScheduler {
    void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
            Date startTime, long repeatInterval);

    void unscheduleJob(String jobKey);
}
