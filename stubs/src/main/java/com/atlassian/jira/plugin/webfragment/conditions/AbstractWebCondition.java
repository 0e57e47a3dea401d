// Stand-in for the host's API (Jira): base class of web-fragment conditions decided per user.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public abstract class AbstractWebCondition {
    public void init(Map<String, String> params) throws PluginParseException {
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
