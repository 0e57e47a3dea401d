/*
 * Web-fragment condition that shows its item only to users whom the cached config manager places
 * in permitted groups. The Jira user is converted to the app's own user type before the group
 * check.
 */
package com.syverix.dataplane.util.conditions;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.util.AppUser;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class CanAccessAppCondition extends AbstractWebCondition {

    private CachedValuesConfigManager cachedValuesConfigManager;

    public CanAccessAppCondition(CachedValuesConfigManager cachedValuesConfigManager) {
        this.cachedValuesConfigManager = cachedValuesConfigManager;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
         return cachedValuesConfigManager.userInPermittedGroups(AppUser.toAppUser(applicationUser));
    }
}
