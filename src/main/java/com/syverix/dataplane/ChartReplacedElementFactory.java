package com.syverix.dataplane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xhtmlrenderer.css.style.derived.BorderPropertySet;
import org.xhtmlrenderer.css.style.derived.RectPropertySet;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.Layer;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.PageBox;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

/**
 * Defines how elements in the HTML used for PDF export should be replaced.
 *
 * Converts dataplane-chart elements into chart image elements.
 */
public class ChartReplacedElementFactory implements ReplacedElementFactory {

	private static final Logger log = LoggerFactory.getLogger(ChartReplacedElementFactory.class);

    private ChartRegistry chartRegistry;

    public ChartReplacedElementFactory(ChartRegistry chartRegistry) {
        this.chartRegistry = chartRegistry;
    }

    /**
     * Creates a replaced element for a dataplane-chart <code>BlockBox</code>.
     *
     * @param context the layout context
     * @param box the <code>BlockBox</code>
     * @param uac the user agent callback
     * @param cssWidth the width provided by CSS for this content, or -1
     * @param cssHeight the height provided by CSS for this content
     *
     * @return  the replaced element, or null if the box is not a known chart
     */
    @Override
    public ReplacedElement createReplacedElement(LayoutContext context, BlockBox box, UserAgentCallback uac,
            int cssWidth, int cssHeight) {
        Element element = box.getElement();
        // Only dataplane-chart elements are replaced. Returning null leaves every other element to
        // the renderer's default handling.
        if ("dataplane-chart".equals(element.getNodeName())) {
            String chartId = element.getAttribute("chart-id");
            // DOM getAttribute returns an empty string for an absent attribute, so a missing or
            // empty chart-id both use the default chart.
            if (chartId == null || chartId.isEmpty()) {
                chartId = "default";
            }

            ChartEntry chartEntry = chartRegistry.get(chartId);
            // An unregistered chart id is not replaced, and the element is laid out as it stands.
            if (chartEntry == null) {
                return null;
            }

            Double aspectRatio = chartEntry.getAspectRatio();
            int width;
            int height;
            // A cssWidth of -1 means CSS gave no width.
            if (cssWidth == -1) {
                // If the report is left/right aligned or we simply don't override the width, 
                // fill the size specified in the HTML+CSS
                width = box.getWidth();
            } else {
                width = cssWidth;
            }

            // Height is width divided by the ratio and then truncated. For example, 600 wide at
            // ratio 2.0 gives a height of 300.
            if (aspectRatio != null) {
                height = Double.valueOf(width / aspectRatio).intValue();
            } else {
                height = Double.valueOf(width / 1.5777777777777777).intValue();
            }

            PageBox pageBox = findPageBox(context, box);
            if (pageBox != null) {
                int pageHeight = pageBox.getHeight(context);
                int pageWidth = pageBox.getWidth(context);

                // Chart should only take up 50% of page height. We do not do this if this is
                // a chart type which varies in height, as we still want to render these at their full height.
                if (!chartEntry.isVariableHeight() && height >= pageHeight * 0.5) {
                    height = (int)(pageHeight * 0.5);
                    if (aspectRatio != null) {
                        width = Double.valueOf(height * aspectRatio).intValue();
                    }
                }
            }

            // Margins use the final width, so this must run after the page cap.
            adjustMarginsForContent(box, context, width);

            ChartReplacedElement chartReplacedElement = new ChartReplacedElement(chartEntry.getChart(),
                width, height, chartEntry.getScale());
            return chartReplacedElement;
        }
        return null;
    }

    /**
     * Recomputes the auto margins of this block for the chart's width, so that
     * centred or aligned charts are placed correctly.
     *
     * @param box the chart's block box
     * @param context the layout context
     * @param chartWidth the width of the chart
     */
    private void adjustMarginsForContent(BlockBox box, LayoutContext context, int chartWidth) {
        // This only runs when the chart plus borders and padding is narrower than the container;
        // otherwise the margins are left alone. For example, a container of 800 and a total of 520
        // leaves 280, which gives 140 per side when both margins are auto. An odd remainder loses
        // one pixel to integer division.
        RectPropertySet padding = box.getPadding(context);
        BorderPropertySet border = box.getBorder(context);

        int borderWidth = (int)border.left() + (int)padding.left() + chartWidth + (int)padding.right()
            + (int)border.right();

        if (borderWidth < box.getContainingBlock().getContentWidth()) {
            int extraMargin = box.getContainingBlock().getContentWidth()
                - borderWidth;
            boolean autoLeft = box.getStyle().isAutoLeftMargin();
            boolean autoRight = box.getStyle().isAutoRightMargin();

            if (autoLeft && autoRight) {
                box.setMarginLeft(context, extraMargin / 2);
                box.setMarginRight(context, extraMargin / 2);
            } else if (autoLeft) {
                box.setMarginLeft(context, extraMargin);
            } else if (autoRight) {
                box.setMarginRight(context, extraMargin);
            }

            // Don't forget to call this *after* adjusting the margins
            RectPropertySet margin = box.getMargin(context);
            box.setLeftMBP((int)margin.left() + (int)border.left() + (int)padding.left());
            box.setRightMBP((int)padding.right() + (int)border.right() + (int)margin.right());
        }
    }

    /**
     * The factory keeps no per-element state, so these callbacks have nothing to do.
     */
    @Override
    public void reset() {}
    @Override
    public void remove(Element e) {}

    @Override
    public void setFormSubmissionListener(FormSubmissionListener listener) {}

    /**
     * Walks up to the root box and its topmost layer and returns the first page.
     *
     * @param context the layout context
     * @param box the box to start from
     * @return the first page box, or null if it could not be found
     */
    private PageBox findPageBox(LayoutContext context, Box box) {
        // Any failure is logged and returns null. The caller then skips the half-page height cap.
        try {
            Box parent = box;
            Box final_parent = box;
            while((parent = parent.getDocumentParent()) != null) {
                final_parent = parent;
            }
            Layer layer = final_parent.getContainingLayer();

            while (layer.getParent() != null) {
                layer = layer.getParent();
            }

            // Only the first page is used, so every chart is capped against page 0's size.
            return layer.getPage(context, 0);
        } catch (Throwable t) {
            log.error("Could not extract page box for PDF export", t);

            return null;
        }
    }

}
