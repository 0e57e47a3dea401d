/*
 * Draws a JFreeChart into PNG bytes on a stream, into an SVG string, or onto any Graphics2D
 * target. The PNG path renders into an ARGB image enlarged by integer scale factors and encodes it
 * with ChartUtils. The SVG path configures an SVGGraphics2D and then reuses draw. Every path lays
 * the chart out in a width by height area at the origin.
 */
package com.syverix.dataplane;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGHints;

/**
 * Renders charts to PNG and SVG.
 *
 */
public class ChartExporter {

    public static void writePng(final OutputStream out, final JFreeChart chart,
            final int width, final int height, final int scaleW, final int scaleH,
            final ChartRenderingInfo info) {
        if (out == null) {
            throw new IllegalArgumentException("Null 'out' argument.");
        }
        if (chart == null) {
            throw new IllegalArgumentException("Null 'chart' argument.");
        }
        // Example: width 400 and scaleW 2 give an 800 pixel wide image and an sx of 2.0. The chart
        // is laid out at 400 units wide and each unit is drawn as two pixels.
        int outW = width * scaleW;
        int outH = height * scaleH;
        boolean scale = (scaleW != 1 || scaleH != 1);
        double sx = (double) outW / (double) width;
        double sy = (double) outH / (double) height;
        BufferedImage image = new BufferedImage(outW, outH,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        // The saved transform is put back after drawing so the scale does not remain on the
        // graphics context.
        if (scale) {
            AffineTransform st = g2.getTransform();
            g2.transform(AffineTransform.getScaleInstance(sx, sy));
            chart.draw(g2, new Rectangle2D.Double(0, 0, width, height), null, info);
            g2.setTransform(st);
            g2.dispose();
        }
        else {
            chart.draw(g2, new Rectangle2D.Double(0, 0, width, height), null, info);
        }
        // I/O failures propagate without being declared.
        try {
            out.write(ChartUtils.encodeAsPNG(image));
        }
        catch (IOException e) {
            // rethrowUnchecked is declared to return an exception only so this line can read as a
            // throw. The call itself always throws first, delivering the IOException without a
            // throws clause.
            throw rethrowUnchecked(e);
        }
    }

    public static String renderSvg(JFreeChart chart, int width, int height, ChartRenderingInfo info, boolean useElementHinting) {
        if (chart == null) {
            throw new IllegalArgumentException("Null 'chart' argument.");
        }
        SVGGraphics2D svg = new SVGGraphics2D(width, height);
        // Render text as vector shapes rather than SVG text elements.
        svg.setRenderingHint(SVGHints.KEY_DRAW_STRING_TYPE, SVGHints.VALUE_DRAW_STRING_TYPE_VECTOR);
        // the axes put back the stroke control hint they read, which SVGGraphics2D answers null for when unset
        svg.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        // Sets the flag on the chart object itself, so it stays in effect for later renders of the
        // same chart.
        chart.setElementHinting(useElementHinting);
        ChartExporter.draw(chart, width, height, info, svg);
        return svg.getSVGElement();
    }

    public static void draw(JFreeChart chart, int width, int height, ChartRenderingInfo info, Graphics2D g2) {
        if (chart == null) {
            throw new IllegalArgumentException("Null 'chart' argument.");
        }
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height), null, info);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
