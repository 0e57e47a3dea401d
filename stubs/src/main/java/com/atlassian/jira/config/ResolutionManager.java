// Stand-in for the host's API (Jira): the resolution manager.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;
import java.util.List;

public interface ResolutionManager {
    List<Resolution> getResolutions();
}
