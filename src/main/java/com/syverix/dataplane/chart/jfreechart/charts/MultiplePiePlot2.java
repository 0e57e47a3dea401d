package com.syverix.dataplane.chart.jfreechart.charts;

import com.syverix.dataplane.chart.jfreechart.datasets.CategoryDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.datasets.CategoryToPieDatasetWithReferences;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.util.TableOrder;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.general.PieDataset;

/**
 * A multiple pie plot whose pies are {@link HintingPiePlot}s over datasets that
 * keep the drilldown references and tallies of their sections, laid out on a
 * grid that is fixed for the chart's size by {@link #sizePies(int, int)}.
 */
public class MultiplePiePlot2 extends MultiplePiePlot {

    private static final long serialVersionUID = 66120938475610L;

    /** The height below which a row of pies makes the chart taller. */
    private static final int MINIMUM_PIE_HEIGHT = 200;

    private int displayColumns;

    private int displayRows;

    public MultiplePiePlot2(CategoryDataset dataset) {
        super(dataset);
        JFreeChart defaultPieChart = getPieChart();
        HintingPiePlot piePlot = new HintingPiePlot(null);
        piePlot.setIgnoreNullValues(true);
        // the pies take the element hinting flag of this plot's chart
        piePlot.setParent(this);
        JFreeChart pieChart = new JFreeChart(piePlot);
        pieChart.removeLegend();
        pieChart.setBackgroundPaint(null);
        pieChart.setTitle(defaultPieChart.getTitle());
        setPieChart(pieChart);
    }

    private int getPieCount() {
        CategoryDataset dataset = getDataset();
        if (dataset == null) {
            return 0;
        }
        return getDataExtractOrder() == TableOrder.BY_ROW ? dataset.getRowCount() : dataset.getColumnCount();
    }

    private static int[] computeGrid(int pieCount, double width, double height) {
        int columns = (int) Math.ceil(Math.sqrt(pieCount));
        int rows = (int) Math.ceil((double) pieCount / (double) columns);
        if (columns > rows && width < height) {
            return new int[] { rows, columns };
        }
        return new int[] { columns, rows };
    }

    /**
     * Computes the chart size for the pies: the width stays, the height grows so
     * that each row of pies gets at least its share of the width, up to
     * {@link #MINIMUM_PIE_HEIGHT}.
     *
     * @param width the requested chart width
     * @param height the requested chart height
     * @return the chart size
     */
    public Dimension computeSize(int width, int height) {
        int pieCount = getPieCount();
        if (pieCount == 0) {
            return new Dimension(width, height);
        }
        int[] grid = computeGrid(pieCount, width, height);
        int rowHeight = Math.min(width / grid[0], MINIMUM_PIE_HEIGHT);
        return new Dimension(width, Math.max(height, grid[1] * rowHeight));
    }

    /**
     * Fixes the grid of pies for a chart of the given size, so that the pies keep
     * their arrangement wherever the chart is drawn.
     *
     * @param width the chart width
     * @param height the chart height
     */
    public void sizePies(int width, int height) {
        int pieCount = getPieCount();
        if (pieCount == 0) {
            displayColumns = 0;
            displayRows = 0;
            return;
        }
        int[] grid = computeGrid(pieCount, width, height);
        displayColumns = grid[0];
        displayRows = grid[1];
    }

    private PieDataset createPieDataset(int pieIndex) {
        CategoryDataset dataset = getDataset();
        if (dataset instanceof CategoryDatasetWithReferences) {
            return new CategoryToPieDatasetWithReferences((CategoryDatasetWithReferences) dataset,
                    getDataExtractOrder(), pieIndex);
        }
        return new CategoryToPieDataset(dataset, getDataExtractOrder(), pieIndex);
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
        RectangleInsets insets = getInsets();
        insets.trim(area);
        drawBackground(g2, area);
        drawOutline(g2, area);

        CategoryDataset dataset = getDataset();
        if (DatasetUtils.isEmptyOrNull(dataset)) {
            drawNoDataMessage(g2, area);
            return;
        }

        int pieCount = getPieCount();
        int columns = displayColumns;
        int rows = displayRows;
        if (columns <= 0 || rows <= 0 || columns * rows < pieCount) {
            int[] grid = computeGrid(pieCount, area.getWidth(), area.getHeight());
            columns = grid[0];
            rows = grid[1];
        }

        JFreeChart pieChart = getPieChart();
        PiePlot piePlot = (PiePlot) pieChart.getPlot();

        int x = (int) area.getX();
        int y = (int) area.getY();
        int width = ((int) area.getWidth()) / columns;
        int height = ((int) area.getHeight()) / rows;
        int row = 0;
        int column = 0;
        int diff = (rows * columns) - pieCount;
        int xoffset = 0;
        Rectangle rect = new Rectangle();

        for (int pieIndex = 0; pieIndex < pieCount; pieIndex++) {
            rect.setBounds(x + xoffset + (width * column), y + (height * row), width, height);

            Comparable title = getDataExtractOrder() == TableOrder.BY_ROW ? dataset.getRowKey(pieIndex)
                    : dataset.getColumnKey(pieIndex);
            pieChart.setTitle(title.toString());
            piePlot.setDataset(createPieDataset(pieIndex));
            piePlot.setPieIndex(pieIndex);

            ChartRenderingInfo subinfo = null;
            if (info != null) {
                subinfo = new ChartRenderingInfo();
            }
            pieChart.draw(g2, rect, subinfo);
            if (info != null) {
                info.getOwner().getEntityCollection().addAll(subinfo.getEntityCollection());
                info.addSubplotInfo(subinfo.getPlotInfo());
            }

            ++column;
            if (column == columns) {
                column = 0;
                ++row;
                if (row == rows - 1 && diff != 0) {
                    xoffset = (diff * width) / 2;
                }
            }
        }
    }
}
