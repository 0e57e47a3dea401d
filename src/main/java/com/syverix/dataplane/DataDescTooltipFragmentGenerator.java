package com.syverix.dataplane;

import org.jfree.chart.imagemap.ImageMapUtils;
import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;

/**
 * Generates an additional dataplane attribute for an image map area tooltip.
 *
  */
public class DataDescTooltipFragmentGenerator implements ToolTipTagFragmentGenerator
{
    /**
     * The tooltip is HTML-escaped so that quotes inside it cannot end the attribute early. An
     * empty alt is always emitted.
     */
    public String generateToolTipFragment(String aTooltip)
    {
        return " data-desc=\"" + ImageMapUtils.htmlEscape(aTooltip) + "\" alt=\"\"";
    }

}
