/*
 * Web-fragment condition that compares the running Jira version with a version given in the module
 * parameters. init parses the "version" parameter and the optional "invert" flag once.
 * shouldDisplay then parses the current Jira version on every call and returns the isPriorTo
 * result, inverted when the flag is set. AppUtil is looked up by name from the plugin container
 * singleton.
 */
package com.syverix.dataplane.util.conditions;

import com.syverix.dataplane.VersionParser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public class IsPriorToJiraVersionCondition extends AbstractWebCondition {

    private AppUtil appUtil;

    public IsPriorToJiraVersionCondition() {
        super();
        this.appUtil = lookupAppUtil();
    }

    private AppUtil lookupAppUtil() {
        ArsenalePluginContainerManager apcm = ArsenalePluginContainerManager.getInstance();
        return apcm.getComponent("appUtil", AppUtil.class);
    }

    private boolean invertResult;
    protected VersionParser.DottedVersion version;

    @Override
    public void init(Map params) {
        try {
            // An IllegalArgumentException from parsing becomes a PluginParseException, so a bad
            // version parameter makes the module fail to initialise.
            this.version = VersionParser.parse((String)params.get("version"));
            this.invertResult = false;
            String invert = (String)params.get("invert");
            // Only the exact string "true" enables inversion. Values such as "TRUE" or "yes" leave
            // it off, because the flag is reset to false just above.
            if (invert != null && "true".equals(invert)) {
                this.invertResult = true;
            }
        } catch(IllegalArgumentException e) {
            throw new PluginParseException(e.toString());
        }
    }

    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        String jvs = appUtil.getJiraVersion();
        VersionParser.DottedVersion v = VersionParser.parse(jvs);
        boolean priorTo = v.isPriorTo(this.version);
        // Example: if isPriorTo reports true and invert is set, the item is hidden.
        return this.invertResult ? !priorTo : priorTo;
	}
}
