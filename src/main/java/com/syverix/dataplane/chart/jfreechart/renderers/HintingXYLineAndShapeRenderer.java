package com.syverix.dataplane.chart.jfreechart.renderers;

import com.syverix.dataplane.ItemKeyFactory;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * A {@link XYLineAndShapeRenderer} that, when the chart asks for element hinting (SVG export), wraps each item
 * in an element group whose key holds the item's tooltip and drilldown URL.
 */
public class HintingXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 13094788948184L;

    public HintingXYLineAndShapeRenderer() {
        super();
    }

    public HintingXYLineAndShapeRenderer(boolean lines, boolean shapes) {
        super(lines, shapes);
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        ItemElementGroup.draw(g2, plot.fetchElementHintingFlag(), () -> ItemKeyFactory.createItemKey(this, dataset, series, item),
                () -> super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass));
    }
}
