/*
 * Supplies RestGadgetFactory with the settings for exporting the pie chart: the gadget URI it
 * matches, the name that gives the REST path "/rest/gadget/1.0/piechart/generate", the title
 * message key and the settings to forward.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.atlassian.sal.api.message.I18nResolver;

public class PieChartElement extends RestGadgetFactory
{
    public PieChartElement(final RestCallbackManager restCallbackManager,
                                      final I18nResolver i18nResolver,
                                      final ConfigManager configManager)
    {
        super(restCallbackManager, i18nResolver, configManager);
    }

    @Override
    public String getGadgetUri()
    {
        return "rest/gadgets/1.0/g/com.atlassian.jira.gadgets:pie-chart-gadget/gadgets/piechart-gadget.xml";
    }

    @Override
    protected String getGadgetName()
    {
        return "piechart";
    }

    @Override
    protected String getTitleKey()
    {
        return "gadget.piechart.title.specific";
    }

    @Override
    protected String[] getParamNames()
    {
        // Only statType is copied, beyond the three parameters that the parent class always adds.
        return new String[] { "statType" };
    }
}
