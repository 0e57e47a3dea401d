/*
 * Builds JsonItemKey objects that pair an item's tooltip text with its URL, with one overload each
 * for XY renderers, category renderers and pie plots. Each overload first checks that the
 * Dataplane tooltip generator type is attached and throws IllegalStateException otherwise, then
 * asks that generator and the attached URL generator about the same item.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.jfreechart.charts.HintingPiePlot;
import com.syverix.dataplane.chart.jfreechart.tooltips.CategoryToolTipGeneratorWithOptionalSeries;
import com.syverix.dataplane.chart.jfreechart.tooltips.DataplanePieToolTipGenerator;
import com.syverix.dataplane.chart.jfreechart.tooltips.XYToolTipGeneratorWithOptionalSeries;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.ItemKey;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

public class ItemKeyFactory
{
    public static ItemKey createItemKey(AbstractXYItemRenderer aRenderer, XYDataset aDataset, int aSeriesIndex, int aItem)
    {
        XYToolTipGenerator tooltipGenerator = aRenderer.getDefaultToolTipGenerator();
        if (!(tooltipGenerator instanceof XYToolTipGeneratorWithOptionalSeries))
            throw new IllegalStateException("Tooltip generator must have Dataplane data set");
    
        // Calls generateLabelString on the Dataplane generator type directly rather than going
        // through the interface's generateToolTip.
        String toolTip = ((XYToolTipGeneratorWithOptionalSeries)tooltipGenerator).generateLabelString(aDataset, aSeriesIndex, aItem);
        // A URL generator must be attached; a null one makes this call throw NullPointerException.
        String url = aRenderer.getURLGenerator().generateURL(aDataset, aSeriesIndex, aItem);

        return new JsonItemKey(toolTip, url);
    }
    
    
    public static ItemKey createItemKey(AbstractCategoryItemRenderer aRenderer, CategoryDataset aDataset, int aRow, int aColumn)
    {
        CategoryToolTipGenerator tooltipGenerator = aRenderer.getDefaultToolTipGenerator();
        if (!(tooltipGenerator instanceof CategoryToolTipGeneratorWithOptionalSeries))
            throw new IllegalStateException("Tooltip generator must have Dataplane data set");
    
        String toolTip = ((CategoryToolTipGeneratorWithOptionalSeries)tooltipGenerator).generateLabelString(aDataset, aRow, aColumn);
        // Category renderers expose their URL generator through getDefaultItemURLGenerator, and it
        // must likewise be non-null.
        String url = aRenderer.getDefaultItemURLGenerator().generateURL(aDataset, aRow, aColumn);

        return new JsonItemKey(toolTip, url);
    }
    
    
    public static ItemKey createItemKey(HintingPiePlot aPlot, PieDataset aDataset, int aSeriesIndex, int aSectionIndex)
    {
        PieToolTipGenerator tooltipGenerator = aPlot.getToolTipGenerator();
        if (!(tooltipGenerator instanceof DataplanePieToolTipGenerator))
            throw new IllegalStateException("Tooltip generator must have Dataplane data set");
    
        // The section key is looked up from aSeriesIndex, while the URL call also receives
        // aSectionIndex, which the PieURLGenerator interface takes as the pie index.
        String toolTip = tooltipGenerator.generateToolTip(aDataset, aDataset.getKey(aSeriesIndex));
        String url = aPlot.getURLGenerator().generateURL(aDataset, aDataset.getKey(aSeriesIndex), aSectionIndex);

        return new JsonItemKey(toolTip, url);
    }
    
}
