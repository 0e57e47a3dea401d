/*
 * Supplies RestGadgetFactory with the settings for exporting the created-vs-resolved chart: the
 * gadget URI it matches, the name that gives the REST path
 * "/rest/gadget/1.0/createdVsResolved/generate", the title message key and the settings to
 * forward.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.atlassian.sal.api.message.I18nResolver;

public class CreatedVsResolvedElement extends RestGadgetFactory
{
    public CreatedVsResolvedElement(final RestCallbackManager restCallbackManager,
                                    final I18nResolver i18nResolver,
                                    final ConfigManager configManager)
    {
        super(restCallbackManager, i18nResolver, configManager);
    }

    @Override
    public String getGadgetUri()
    {
        return "rest/gadgets/1.0/g/com.atlassian.jira.gadgets:created-vs-resolved-issues-chart-gadget/gadgets/createdvsresolved-gadget.xml";
    }

    @Override
    protected String getGadgetName()
    {
        return "createdVsResolved";
    }

    @Override
    protected String getTitleKey()
    {
        return "gadget.created.vs.resolved.title.specific";
    }

    @Override
    protected String[] getParamNames()
    {
        // These five settings are copied in addition to the projectOrFilterId, width and height
        // that RestGadgetFactory puts into every request it builds.
        return new String[] { "periodName", "daysprevious", "isCumulative", "showUnresolvedTrend", "versionLabel" };
    }
}
