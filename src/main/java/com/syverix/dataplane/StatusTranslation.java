package com.syverix.dataplane;

import java.io.Serializable;

/**
 * The translated name of a status in one locale, with its rendered lozenge HTML (null where none is rendered).
 */
public class StatusTranslation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String html;

    public StatusTranslation(String name, String html)
    {
        this.name = name;
        this.html = html;
    }

    public String getName()
    {
        return name;
    }

    public String getHtml()
    {
        return html;
    }
}
