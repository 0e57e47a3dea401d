package com.syverix.dataplane.chart.jfreechart.charts;

import com.syverix.dataplane.ItemKeyFactory;
import com.syverix.dataplane.chart.jfreechart.renderers.ItemElementGroup;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.data.general.PieDataset;

/**
 * A pie plot that, when the chart asks for element hinting (SVG export), wraps
 * each section in an element group whose key holds the section's tooltip and
 * drilldown URL.
 */
public class HintingPiePlot extends PiePlot {

    private static final long serialVersionUID = 29384756102938L;

    public HintingPiePlot(PieDataset dataset) {
        super(dataset);
    }

    @Override
    protected void drawItem(Graphics2D g2, int section, Rectangle2D dataArea, PiePlotState state, int currentPass) {
        PieDataset dataset = getDataset();
        // the section is drawn in the second pass (the first draws its shadow)
        boolean hinting = currentPass == 1 && fetchElementHintingFlag() && dataset != null && dataset.getValue(section) != null;
        ItemElementGroup.draw(g2, hinting, () -> ItemKeyFactory.createItemKey(this, dataset, section, getPieIndex()),
                () -> super.drawItem(g2, section, dataArea, state, currentPass));
    }
}
