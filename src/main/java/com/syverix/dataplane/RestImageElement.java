/*
 * Dashboard element showing a chart image that a JIRA gadget's REST endpoint has generated. The
 * constructor performs the callback immediately. It reads the image id from the JSON response to
 * form a file URI, and it reads an optional second value to localize the title. A null response or
 * a blank id throws DashboardElementConstructionException, so no element without an image is
 * returned. The Soy model carries the title, image URI, size and alt text for every data type
 * except POST.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.rest.callback.RestCallbackManager;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.dashboard.DashboardColumn;
import com.syverix.dataplane.util.dashboard.DashboardElement;
import com.syverix.dataplane.util.dashboard.DashboardElementConstructionException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a chart image obtained from a JIRA gadget REST call,
 * at fixed dimensions.
 */
public class RestImageElement extends DashboardElement
{
    private static final Logger logger = LoggerFactory.getLogger(RestImageElement.class);

    private I18nResolver i18nResolver;
    private String chartUri;
    private String altText;
    private int width;
    private int height;
    private String title;

    public RestImageElement(final DashboardColumn column,
                            final RestCallbackManager restCallbackManager,
                            final I18nResolver i18nResolver,
                            final RequestDescriptor requestDescriptor,
                            final int width,
                            final int height,
                            final I18nKey titleKey,
                            final String altText)
    {
        super(column);

        this.i18nResolver = i18nResolver;

        // The REST call happens during construction, so each element built costs one callback.
        JSONObject responseJson = restCallbackManager.performRestCallback(requestDescriptor);
        if (responseJson == null)
        {
            // failConstruction always throws, so execution never continues with a null response.
            failConstruction(titleKey, "Invalid response received");
        }

        String id = requestDescriptor.readPrimaryValue(responseJson);
        if (StringUtils.isBlank(id))
        {
            // isBlank covers a null, empty or whitespace-only id.
            failConstruction(titleKey, "No image found in JSON response");
        }

        chartUri = "file://dataplane/jirachart/" + id;

        String value = requestDescriptor.readSecondaryValue(responseJson);
        // When the response lacks this value, title stays null and the template receives a null
        // title.
        if (value != null)
        {
            // The title is formatted with the secondary value of the response.
            title = i18nResolver.getText(titleKey.getKey(), new Serializable[] {value});
        }

        this.width = width;
        this.height = height;
        this.altText = altText;
    }

    private void failConstruction(final I18nKey key, final String message)
    {
        // The message names the gadget by the localized text of its title key.
        throw new DashboardElementConstructionException("Fetching chart for gadget " + key.toText(i18nResolver) + " has failed: " + message);
    }

    public String getChartUri()
    {
        return chartUri;
    }

    @Override
    public String getSoyTemplateModule()
    {
        return "com.syverix.dataplane:builtInReportsCommonPdfDashboard";
    }

    @Override
    public String getSoyTemplatePath()
    {
        return "com.syverix.dataplane.builtin.reports.common.pdf.dashboard.imageGadgetView";
    }

    @Override
    public Map<String, ?> getSoyTemplateData(final TemplateData type)
    {
        // The POST pass gets null, so this element contributes only to the other passes.
        if (type == TemplateData.POST)
        {
            return null;
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("title", title);
        data.put("imageURI", chartUri);
        // Width and height are passed as strings because the model map holds only String values.
        data.put("width", Integer.toString(width));
        data.put("height", Integer.toString(height));
        data.put("alt", altText);

        return data;
    }
}
