/*
 * Draws several pies in one chart from a report view, one pie per column of a category dataset.
 * createDataset groups each series' row values by category into totals, then turns every total
 * into a dataset entry, swapping the roles of category and series when the view has no split-by
 * columns. renderChart wraps the dataset in a MultiplePiePlot2 and styles the shared template pie
 * with the inherited stylePlot, so all pies look alike. isCategorized reports a flag that
 * createDataset leaves behind, and the base render reads it only after the dataset is built.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.chart.jfreechart.charts.MultiplePiePlot2;
import com.syverix.dataplane.chart.jfreechart.datasets.CategoryDatasetWithReferences;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.RenderingPermissionException;
import com.opensymphony.util.TextUtils;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.chart.util.TableOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplePieChart
    extends PieChart
{
    private static final Logger logger = LoggerFactory.getLogger(MultiplePieChart.class);

    /**
     * Starts false, is set true for each series and reset to false whenever an item is flattened;
     * after createDataset it reflects the last series: true when that series has split-by columns
     * or yields no items.
     */
    private boolean categoriesEnabled;


    public MultiplePieChart(ItemList aList, DataViewFormat aFormat, String aTitle, List<ChartElement> reportElems, int aWidth, int aHeight, ReportFormat aReportFormat, ReportRenderState aContext)
    {
        super(aList, aFormat, aTitle, reportElems, aWidth, aHeight, aReportFormat, aContext);
    }


    @Override
    public Dimension getSize()
    {
        // Reads the plot back through getChart, so this is only usable after renderChart has set
        // the chart.
        return getMultiplePlot().computeSize(getWidth(), getHeight());
    }

    @Override
    protected boolean isCategorized()
    {
        return categoriesEnabled;
    }


    protected MultiplePiePlot2 getMultiplePlot()
    {
        return (MultiplePiePlot2)getChart().getPlot();
    }


    @Override
    protected PiePlot getPiePlot()
    {
        // Returns the plot of the template pie chart that MultiplePiePlot uses to draw every pie,
        // so styling it styles them all.
        return (PiePlot)getMultiplePlot().getPieChart().getPlot();
    }


    @Override
    @SneakyThrows
    protected Dataset createDataset(ReportDataView aView)
    {
        List<List<String>> rows = aView.getRows();
        List<DataColumn> cols = aView.getColumns();

        // Build a category dataset keyed by series and category.
        CategoryDatasetWithReferences dataset = new CategoryDatasetWithReferences(false, createSorter(aView));

        for (int seriesIndex = 0; seriesIndex < aView.getSeriesCount(); seriesIndex++)
        {
            // Look up required data from the view.
            int seriesValCol = aView.getSeriesColumnIndex(seriesIndex);
            DataColumn seriesValDataCol = cols.get(seriesValCol);
            Integer categoryIndex = aView.getLabelColumnIndex(seriesIndex);
            // A series without a valid label column index stops the build here, since that column
            // supplies the categories.
            AppUtil.verifyArgument(categoryIndex != null && categoryIndex >= 0, "Invalid categoryColumnIndex: " + categoryIndex);
            DataColumn categoryDataCol = cols.get(categoryIndex);
            DataColumnType categoryDataColType = categoryDataCol.getType();
            List<Integer> splitByIndexes = aView.getSegmentColumnIndexes(seriesIndex);

            // Record the split-by column indexes.
            List<Integer> columnIndexes = getColumnIndexes();
            if (splitByIndexes != null)
                columnIndexes.addAll(splitByIndexes);

            categoriesEnabled = true;
            // Totals are keyed by category and built with the view's series limit, the localized
            // overflow name and the category column's type.
            CategoryCollection totals = new CategoryCollection(aView.getSeriesLimit(), context.getText("com.syverix.dataplane.report.overflowCategory.name"), categoryDataColType);
            for (int i = 0; i < rows.size(); i++)
            {
                List<String> rowData = rows.get(i);

                if (context.getDisplayOptions().isCanceled())
                {
                    logger.debug("createDataset canceled by user");
                    throw new CanceledByUserException();
                }

                ChartSeries key = aView.getSeriesName(seriesIndex, rowData);
                if (key == null)
                    continue;

                // Any RenderingPermissionException from this block drops only the current row; the
                // rest of the series continues.
                try
                {
                    // Add the value for this row under its category.
                    String category = categoryDataCol.toDisplayValue(rowData.get(categoryIndex), context, ReportFormat.HTML);
                    // Drilldown metadata is read from the series value column; when there is none
                    // and separateDrilldownRequired is set, the row index becomes the reference.
                    String rowReferenceAsString = (String)aView.getMetadata(i, seriesValDataCol, "drilldown");
                    if (rowReferenceAsString == null && separateDrilldownRequired)
                        rowReferenceAsString = QueryResultSet.createRowReference(i);

                    Tally tally = aView.getTally(seriesIndex, rowData);
                    AggregateRow aggregateRowData = new AggregateRow(key, ReportValueFormatter.parseNumberOrZero(rowData.get(seriesValCol)), rowReferenceAsString, tally);
                    totals.add(category, aggregateRowData, context);
                }
                catch (RenderingPermissionException ex)
                {
                    // Just skip the row.
                }
            }

            Iterator<CategoryTotals> categories = totals.iterator();

            while (categories.hasNext())
            {
                CategoryTotals category = categories.next();

                if (context.getDisplayOptions().isCanceled())
                {
                    logger.debug("createDataset canceled by user");
                    throw new CanceledByUserException();
                }

                // Items within each category are visited in AggregateRow.ORDER, which sets the
                // order in which entries reach the dataset.
                Iterator<AggregateRow> items = category.sortedItemsBy(AggregateRow.ORDER).iterator();
                while (items.hasNext())
                {
                    AggregateRow aggregateRow = items.next();
                    String category2 = category.getName();
                    ChartSeries key = aggregateRow.getKey();
                    List<String> labels = aggregateRow.getLabels();
                    Tally tally = aggregateRow.getTally();
                    double value = aggregateRow.getSum();

                    // Flatten the categories if the data isn't split.
                    if (splitByIndexes == null || splitByIndexes.size() == 0)
                    {
                        // Swaps roles: the series label becomes the category and the category name
                        // becomes the key. For example, series Sales with categories East and West
                        // yields entries keyed East and West, both under category Sales.
                        category2 = key.getLabel();
                        key = new ChartSeries(new String[] { category.getName() }, category.getName(), TextUtils.htmlEncode(category.getName()), category.getName(), "");
                        categoriesEnabled = false;
                    }

                    // Zero and negative sums are left out of the dataset entirely.
                    if (value > 0)
                        dataset.addValue(value, key, category2, labels, tally);
                }
            }
        }

        return dataset;
    }


    @Override
    protected void renderChart(Dataset aDataset, ChartFormats aOptions)
    {
        String title = null;
        // The title is drawn inside the chart only when TITLE is absent from the chart elements;
        // otherwise it stays null.
        if (!getChartElements().contains(ChartElement.TITLE))
            title = getTitle();

        CategoryDataset categoryDataset = (CategoryDataset)aDataset;

        // Create the top-level chart with one pie per column of the category dataset.
        MultiplePiePlot2 plot = new MultiplePiePlot2(categoryDataset);
        // BY_COLUMN makes one pie per dataset column; there is no legend, the standard tooltips
        // are later replaced by stylePlot, and no URL generator is attached.
        JFreeChart chart = createMultiplePieChart(plot, title, TableOrder.BY_COLUMN, false, true, false);
        applyTheme(chart, getReportFormat());
        // setChart must come before the getMultiplePlot and getPiePlot calls below, because they
        // read the chart back through getChart.
        setChart(chart);

        MultiplePiePlot multiplePlot = getMultiplePlot();
        multiplePlot.setBackgroundPaint(ChartUtil.getDefaultTransparentColor());
        multiplePlot.getPieChart().getTitle().setFont(getChartUtil().getDefaultLargeFont(getReportFormat(), context));

        // Slice colours are keyed by row key on the template pie, so a given row key gets the same
        // colour in every pie.
        stylePlot(getPiePlot(), categoryDataset.getRowKeys(), aOptions);
    }


    private JFreeChart createMultiplePieChart(MultiplePiePlot2 aPlot, String aTitle, TableOrder aOrder, boolean aLegend, boolean aTooltips, boolean aUrls)
    {
        // Background and outline are cleared on the outer plot, while tooltips and URLs go on the
        // template pie's plot that every drawn pie uses.
        aPlot.setDataExtractOrder(aOrder);
        aPlot.setBackgroundPaint(null);
        aPlot.setOutlineStroke(null);

        PiePlot piePlot = (PiePlot)aPlot.getPieChart().getPlot();
        if (aTooltips)
            piePlot.setToolTipGenerator(new StandardPieToolTipGenerator());

        if (aUrls)
            piePlot.setURLGenerator(new StandardPieURLGenerator());

        JFreeChart chart = new JFreeChart(aTitle, JFreeChart.DEFAULT_TITLE_FONT, aPlot, aLegend);
        // Applies the globally registered JFreeChart theme; renderChart then applies the report
        // theme on top.
        ChartFactory.getChartTheme().apply(chart);

        return chart;
    }

}
