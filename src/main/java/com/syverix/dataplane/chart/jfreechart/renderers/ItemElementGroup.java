package com.syverix.dataplane.chart.jfreechart.renderers;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jfree.chart.ChartHints;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.ItemKey;

/**
 * Draws one chart item of the hinting renderers and plots: when the chart asks for element hinting
 * (SVG export), inside an element group whose key holds the item's tooltip and drilldown URL.
 */
public final class ItemElementGroup {

    private ItemElementGroup() {
    }

    public static void draw(Graphics2D g2, boolean hinting, Supplier<ItemKey> key, Runnable drawing) {
        if (!hinting) {
            drawing.run();
            return;
        }
        Map<String, String> hint = new HashMap<String, String>();
        hint.put("ref", key.get().toJSONString());
        g2.setRenderingHint(ChartHints.KEY_BEGIN_ELEMENT, hint);
        drawing.run();
        g2.setRenderingHint(ChartHints.KEY_END_ELEMENT, Boolean.TRUE);
    }

    /**
     * A category item, hinted when it has a value (an empty cell draws nothing): the item key replaces the
     * renderer's own row/column element hint meanwhile.
     */
    public static void drawCategoryItem(Graphics2D g2, CategoryItemRendererState state, boolean hasValue, Supplier<ItemKey> key,
            Runnable drawing) {
        boolean hinting = state.getElementHinting();
        state.setElementHinting(false);
        draw(g2, hinting && hasValue, key, drawing);
        state.setElementHinting(hinting);
    }
}
