/*
 * Web-fragment condition that ignores both the user and the context. It mirrors the config
 * manager's about-banner setting, so the banner is shown to everyone or to no one.
 */
package com.syverix.dataplane.util.conditions;

import com.syverix.dataplane.admin.ConfigManager;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class CanShowAboutBannerCondition extends AbstractWebCondition {

    private ConfigManager configManager;

    public CanShowAboutBannerCondition(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return configManager.isAboutBannerEnabled();
    }
}
