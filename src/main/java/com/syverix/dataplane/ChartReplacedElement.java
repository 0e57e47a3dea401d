package com.syverix.dataplane;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.jfree.chart.JFreeChart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextReplacedElement;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.render.PageBox;
import org.xhtmlrenderer.render.RenderingContext;

/**
 * Chart Replaced Element
 * <p>
 *     Render the vector chart data to a geometric space and be overlayed into the PDF stream.
 * </p>
 */
public class ChartReplacedElement implements ITextReplacedElement {
    private static final Logger LOG = LoggerFactory.getLogger(ChartReplacedElement.class);
    /**
     * getLocation returns this same Point instance, so later setLocation calls are visible through
     * it.
     */
    private Point location = new Point(0, 0);
    private JFreeChart chart;
    private int width;
    private int height;
    private float scale;

    /**
     * Constructor
     *
     * @param chart JFreeChart object
     * @param width Width of the square that we are replacing with the vector file
     * @param height Height of the square that we are replacing with the vector file
     * @param scale Scaling factor
     */
    public ChartReplacedElement(JFreeChart chart, int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.chart = chart;
        this.scale = scale;
    }

    /**
     * detach
     *
     * @param ctx LayoutContext
     */
    @Override
    public void detach(LayoutContext ctx) {
    }

    /**
     * getBaseline
     *
     * @return 0
     */
    @Override
    public int getBaseline() {
        return 0;
    }

    /**
     * getIntrinsicWidth
     *
     * @return width of the rendered chart Geometry
     */
    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    /**
     * getIntrinsicHeight
     *
     * @return height of the rendered chart Geometry
     */
    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * hasBaseline
     *
     * @return false
     */
    @Override
    public boolean hasBaseline() {
        return false;
    }

    /**
     * isRequiresInteractivePaint
     *
     * @return false
     */
    @Override
    public boolean isRequiresInteractivePaint() {
        return false;
    }

    /**
     * getLocation
     *
     * @return Location within the containing block
     */
    @Override
    public Point getLocation() {
        return location;
    }

    /**
     * setLocation
     * Sets the location of the element, relative to the Block that contains it.
     * @param x The X position
     * @param y The Y position
     */
    @Override
    public void setLocation(int x, int y) {
        location.x = x;
        location.y = y;
    }

    /**
     * paint
     *
     * Paint the graph using vector graphics to the PDF stream.
     *
     * @param context The current RenderingContext
     * @param outputDevice the output device to draw the chart to.
     * @param blockBox the block in which this element is contained.
     */
    @Override
    public void paint(RenderingContext context, ITextOutputDevice outputDevice, BlockBox blockBox) {
        LOG.debug("Begin paint Dataplane chart to PDF vector");
        Profiler.startSection("report", "DataplaneChartReplacedElement:paint (render chart to PDF)");
        // Acquire a reference to the PDF stream
        PdfContentByte cb = outputDevice.getWriter().getDirectContent();
        // Size - what you see is what you get
        float w = width / outputDevice.getDotsPerPoint();
        float h = height / outputDevice.getDotsPerPoint();
        // create a new PDF template out of the PDF stream
        PdfTemplate template = cb.createTemplate(w, h);
        // get the vector graphics
        Graphics2D g = template.createGraphicsShapes(w, h);
        // setup the page/paper
        PageFormat pageFormat = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(w, h);
        paper.setImageableArea(0, 0, w, h);
        pageFormat.setPaper(paper);

        // inverse scale things if not 1.0 scale
        if (scale != 1.0f)
            g.transform(AffineTransform.getScaleInstance((1.0 / scale), (1.0 / scale)));

        // render the chart
        ChartExporter.draw(chart, Float.valueOf(w * scale).intValue(), Float.valueOf(h * scale).intValue(), null, g);
        // end Graphics2D and paint
        g.dispose();
        // compute PageBox offset and draw the PDF template
        PageBox page = context.getPage();
        float x = (float)this.location.getX() + page.getMarginBorderPadding(context, 1);
        // PDF y grows upward from the bottom while the layout's y grows downward, so the bottom
        // edge is page bottom minus (top + height).
        float y = page.getBottom() - ((float)this.location.getY() + this.height) + page.getMarginBorderPadding(context, 4);
        // Both coordinates are in dots up to here and are converted to points only at placement.
        cb.addTemplate(template, x / outputDevice.getDotsPerPoint(), y / outputDevice.getDotsPerPoint());
        Profiler.endSection("report", "DataplaneChartReplacedElement:paint (render chart to PDF)");
        LOG.debug("Done paint Dataplane chart to PDF vector");
    }
}
