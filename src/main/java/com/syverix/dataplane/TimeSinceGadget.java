package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * TimeSinceGadget
 * <p>
 *     Represents the Jira Time Since gadget: supplies its gadget spec URI, name, title key and parameter names.
 * </p>
 */
public class TimeSinceGadget extends RestGadgetFactory {

    public TimeSinceGadget(RestCallbackManager callbackManager, I18nResolver resolver, ConfigManager cfgManager) {
        super(callbackManager, resolver, cfgManager);
    }

    @Override
    public String getGadgetUri() {
        // Relative path with no leading slash, naming the gadget spec XML.
        return "rest/gadgets/1.0/g/com.atlassian.jira.gadgets:time-since-chart-gadget/gadgets/timesince-gadget.xml";
    }

    @Override
    protected String getGadgetName() {
        return "timeSince";
    }

    @Override
    protected String getTitleKey() {
        return "gadget.time.since.title.specific";
    }

    @Override
    protected String []getParamNames() {
        // A fresh array on every call, so a caller changing it does not affect later calls.
        return new String[] {"periodName", "daysprevious", "isCumulative", "dateField"};
    }
}
