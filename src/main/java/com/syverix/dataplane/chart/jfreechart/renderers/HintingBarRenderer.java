package com.syverix.dataplane.chart.jfreechart.renderers;

import com.syverix.dataplane.ItemKeyFactory;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * A {@link BarRenderer} that, when the chart asks for element hinting (SVG export), wraps each item
 * in an element group whose key holds the item's tooltip and drilldown URL.
 */
public class HintingBarRenderer extends BarRenderer {

    private static final long serialVersionUID = 56564639800631L;

    public HintingBarRenderer() {
        super();
    }

    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
            CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
        ItemElementGroup.drawCategoryItem(g2, state, dataset.getValue(row, column) != null,
                () -> ItemKeyFactory.createItemKey(this, dataset, row, column),
                () -> super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass));
    }
}
