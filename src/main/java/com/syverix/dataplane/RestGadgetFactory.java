/*
 * Base class for factories that export a JIRA gadget's chart as an image element.
 * SizedElementFactory computes a width and height and calls createSizedElement. That method builds
 * request parameters from the gadget settings, describes a call to the gadget plugin's generate
 * endpoint and passes it to RestImageElement, which performs the call while it is being
 * constructed. Subclasses supply only the gadget name used in the path, the title message key and
 * the names of the settings to forward.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.dashboard.DashboardElement;
import com.syverix.dataplane.util.dashboard.DashboardElementConstructionException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class for RestImageElement factories.
 *
 * <p/>Subclasses provide the gadget name, the title key and the list of parameters
 * that are copied into the REST call to the JIRA gadget.
 */
public abstract class RestGadgetFactory extends SizedElementFactory
{
    private static final Logger logger = LoggerFactory.getLogger(RestGadgetFactory.class);

    private RestCallbackManager restCallbackManager;
    private I18nResolver i18nResolver;
    private ConfigManager configManager;

    public RestGadgetFactory(final RestCallbackManager restCallbackManager,
                             final I18nResolver i18nResolver,
                             final ConfigManager configManager)
    {
        this.restCallbackManager = restCallbackManager;
        this.i18nResolver = i18nResolver;
        this.configManager = configManager;
    }

    @Override
    public DashboardElement createSizedElement(final ColumnLayout columnLayout, final Map<String,String> params, final int width, final int height)
    {
        // When the configuration disables JIRA gadget export, null is returned, the same result as
        // a failed fetch.
        if (!configManager.isJiraGadgetExportEnabled())
        {
            return null;
        }

        Map<String,String[]> restParams = new HashMap<String, String[]>();

        // Every image element made here gets empty alt text.
        String altText = "";

        // The filter or project id setting is HTML-unescaped before it is sent.
        putParam(restParams, "projectOrFilterId", StringEscapeUtils.unescapeHtml(params.get("projectOrFilterId")));
        putParam(restParams, "width", Integer.toString(width));
        putParam(restParams, "height", Integer.toString(height));

        String[] paramNames = getParamNames();
        for (String name : paramNames)
        {
            // Subclass settings are copied after the fixed parameters, so a subclass that listed
            // "width" or "height" would replace the computed size.
            copyParam(restParams, params, name);
        }

        // The path comes from the subclass's gadget name; for example, "piechart" gives
        // "/rest/gadget/1.0/piechart/generate".
        RequestDescriptor requestDescriptor = new RequestDescriptor("com.atlassian.jira.gadgets-plugin", 
            "/rest/gadget/1.0/" + getGadgetName() + "/generate",
            restParams,
            "location",
            "filterTitle");
        try
        {
            // The constructor makes the REST call and throws DashboardElementConstructionException
            // when the response is null or has no image id.
            return new RestImageElement(columnLayout.getColumn(), restCallbackManager, i18nResolver, requestDescriptor, width, height, new I18nKey(getTitleKey()), altText);
        }
        catch (DashboardElementConstructionException ex)
        {
            // A null element is skipped by the caller.
            logger.debug("Failed to create REST dashboard element", ex);
            return null;
        }
    }

    protected abstract String getGadgetName();
    protected abstract String getTitleKey();

    protected abstract String[] getParamNames();
}
