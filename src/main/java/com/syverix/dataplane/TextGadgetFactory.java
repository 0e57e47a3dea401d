/*
 * Builds a TextGadgetElement from the "title" and "html" gadget settings. The body is cleaned with
 * Jsoup against the relaxed whitelist, using XML output settings. The title is passed on
 * unchanged, and a missing body stays null.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.dashboard.DashboardElement;

import java.util.Map;

import org.jsoup.Jsoup;

public class TextGadgetFactory extends GadgetElementFactory
{
    public TextGadgetFactory()
    {
    }

    @Override
    public String getGadgetUri()
    {
        return "rest/gadgets/1.0/g/com.atlassian.jira.gadgets:text-gadget/gadgets/text-gadget.xml";
    }

    @Override
    public DashboardElement createElement(final ColumnLayout columnLayout, final Map<String,String> params)
    {
        String title = params.get("title");
        String body = params.get("html");
        // Cleaning is skipped for a null body.
        if (body != null)
        {
            // Strip disallowed HTML tags.
            body = Jsoup.clean(body, "", HtmlSafety.RELAXED_WHITELIST, HtmlSafety.XML_OUTPUT_SETTINGS);
        }

        return new TextGadgetElement(columnLayout.getColumn(), title, body);
    }
}
