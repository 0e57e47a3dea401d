/*
 * Dashboard element for a text gadget. The title and HTML body are stored once in a map, and that
 * map is handed to the textGadgetView template for every data type except POST, which gets null.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.dashboard.DashboardColumn;
import com.syverix.dataplane.util.dashboard.DashboardElement;

import java.util.HashMap;
import java.util.Map;

public class TextGadgetElement extends DashboardElement
{
    private Map<String, String> data;

    public TextGadgetElement(final DashboardColumn column, String title, String html)
    {
        super(column);

        data = new HashMap<String, String>();
        data.put("title", title);
        data.put("body", html);
    }

    @Override
    public String getSoyTemplateModule()
    {
        return "com.syverix.dataplane:builtInReportsCommonPdfDashboard";
    }

    @Override
    public String getSoyTemplatePath()
    {
        return "com.syverix.dataplane.builtin.reports.common.pdf.dashboard.textGadgetView";
    }

    @Override
    public Map<String, ?> getSoyTemplateData(final TemplateData type)
    {
        if (type == TemplateData.POST)
        {
            return null;
        }
        // The same map instance is returned on every call.
        return data;
    }
}
