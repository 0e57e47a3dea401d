/*
 * Supplies RestGadgetFactory with the settings for exporting the average-age chart: the gadget URI
 * it matches, the name that selects the REST path "/rest/gadget/1.0/averageage/generate", the
 * title message key and the settings to forward. The inherited code does the sizing, the REST call
 * and the element construction.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.atlassian.sal.api.message.I18nResolver;

public class AverageAgeGadgetElement extends RestGadgetFactory
{
    public AverageAgeGadgetElement(final RestCallbackManager restCallbackManager,
                                   final I18nResolver i18nResolver,
                                   final ConfigManager configManager)
    {
        super(restCallbackManager, i18nResolver, configManager);
    }

    @Override
    public String getGadgetUri()
    {
        return "rest/gadgets/1.0/g/com.atlassian.jira.gadgets:average-age-chart-gadget/gadgets/average-age-gadget.xml";
    }

    @Override
    protected String getGadgetName()
    {
        return "averageage";
    }

    @Override
    protected String getTitleKey()
    {
        return "gadget.average.age.title.specific";
    }

    @Override
    protected String[] getParamNames()
    {
        // Each name is copied from the gadget settings as a one-element array; a name missing from
        // the settings is still sent, with a null value.
        return new String[] { "periodName", "daysprevious" };
    }
}
