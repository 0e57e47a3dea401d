/*
 * Turns an image map item URL into an HTML-escaped data-id attribute, emitting no href.
 */
package com.syverix.dataplane;

import org.jfree.chart.imagemap.ImageMapUtils;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;

public class DataIdUrlFragmentGenerator implements URLTagFragmentGenerator
{
    public String generateURLFragment(String aUrl)
    {
        return " data-id=\"" + ImageMapUtils.htmlEscape(aUrl) + "\"";
    }

}
