package com.syverix.dataplane.chart.jfreechart.charts;

import com.syverix.dataplane.ItemKeyFactory;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartHints;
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
        boolean hinting = fetchElementHintingFlag() && dataset != null && dataset.getValue(section) != null;
        if (hinting) {
            Map<String, String> hint = new HashMap<String, String>();
            hint.put("ref", ItemKeyFactory.createItemKey(this, dataset, section, getPieIndex()).toJSONString());
            g2.setRenderingHint(ChartHints.KEY_BEGIN_ELEMENT, hint);
        }
        super.drawItem(g2, section, dataArea, state, currentPass);
        if (hinting) {
            g2.setRenderingHint(ChartHints.KEY_END_ELEMENT, Boolean.TRUE);
        }
    }
}
