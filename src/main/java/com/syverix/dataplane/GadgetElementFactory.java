/*
 * Base class for factories that turn a dashboard gadget's settings into a DashboardElement. Each
 * subclass reports the gadget URI it handles and builds the element. The helpers fill request
 * parameter maps whose values are string arrays.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.dashboard.DashboardElement;

import java.util.Map;

public abstract class GadgetElementFactory
{
    public GadgetElementFactory()
    {
    }

    public abstract String getGadgetUri();

    public abstract DashboardElement createElement(final ColumnLayout columnLayout, final Map<String,String> params);

    protected void copyParam(final Map<String, String[]> targetMap, final Map<String, String> sourceMap, final String name)
    {
        putParam(targetMap, name, sourceMap.get(name));
    }

    protected void putParam(final Map<String, String[]> paramMap, final String name, final String value)
    {
        // Wraps the value in a one-element array and replaces any earlier entry for the same name;
        // a null value is stored as an array holding null.
        paramMap.put(name, new String[] { value });
    }
}
