package com.syverix.dataplane;

import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;

public class DataIdUrlFragmentGenerator implements URLTagFragmentGenerator
{
    public String generateURLFragment(String aUrl)
    {
        return " data-id=\"" + ImageMapUtilities.htmlEscape(aUrl) + "\"";
    }

}
