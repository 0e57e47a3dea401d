/*
 * Renders a single pie chart from the first report view of an item list. render checks for
 * cancellation, builds the dataset, then creates a label formatter and ChartFormats and passes
 * them to renderChart, which creates the JFreeChart, applies the theme and styles the plot.
 * createDataset sums each series' rows into aggregate items, trims them to the view's limit with
 * an overflow item and adds them to one pie dataset, recording the label and split-by columns it
 * used. MultiplePieChart overrides createDataset, renderChart, getPiePlot and isCategorized and
 * reuses stylePlot.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.chart.ChartException;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.chart.jfreechart.charts.HintingPiePlot;
import com.syverix.dataplane.chart.jfreechart.datasets.PieDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.tooltips.DataplanePieToolTipGenerator;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.chart.ui.RectangleInsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PieChart
    extends ChartStyler
{
    private static final Logger logger = LoggerFactory.getLogger(PieChart.class);

    private ItemList datasetProvider;
    private DataViewFormat viewFormat;
    private String title;
    private List<ChartElement> chartElements;
    private ReportFormat reportFormat;
    /**
     * Indexes of the view columns used for labels and split-by, appended during createDataset and
     * exposed live through getColumnIndexes, where MultiplePieChart also appends.
     */
    private List<Integer> columnIndexes;


    public PieChart(ItemList aList, DataViewFormat aFormat, String aTitle, List<ChartElement> reportElems, int aWidth, int aHeight, ReportFormat aReportFormat, ReportRenderState aContext)
    {
        super(aContext, aWidth, aHeight);
        datasetProvider = aList;
        viewFormat = aFormat;
        title = aTitle;
        chartElements = reportElems;
        reportFormat = aReportFormat;
        columnIndexes = new ArrayList<Integer>();
    }


    public List<ChartElement> getChartElements()
    {
        return chartElements;
    }


    public ReportFormat getReportFormat()
    {
        return reportFormat;
    }


    public String getTitle()
    {
        return title;
    }


    protected PiePlot getPiePlot()
    {
        // Valid only after renderChart has called setChart; the cast holds for the HintingPiePlot
        // built by createPieChart.
        return (PiePlot)getChart().getPlot();
    }


    protected boolean isCategorized()
    {
        // The single pie is never categorized; MultiplePieChart overrides this with state set
        // while building its dataset.
        return false;
    }


    @Override
    @SneakyThrows
    public void render()
    {
        // An empty item list is rejected before any work; more than one item is allowed, but only
        // index 0 is charted.
        if (datasetProvider.getItems().size() <= 0)
            throw new ChartException("At least one dataset must be specified in chart");

        // Only the first dataset is charted.
        ReportDataView firstDataColumn = datasetProvider.getItem(0);
        if (context.getDisplayOptions().isCanceled())
        {
            logger.debug("buildChart canceled by user");
            throw new CanceledByUserException();
        }

        // Dataset creation and chart creation are timed in separate profiler sections under
        // distinct names.
        Profiler.startSection("report", "PieChart:createDataset");
        Dataset dataset = createDataset(firstDataColumn);
        Profiler.endSection("report", "PieChart:createDataset");

        logger.debug("Finished creating dataset");

        // Must follow createDataset, because a subclass's isCategorized result is only set while
        // the dataset is built.
        ChartLabelFormatter formatter = new ChartLabelFormatter(isCategorized(), !firstDataColumn.isLegendVisible(), true, null, context, firstDataColumn.getSeriesStyles());
        ChartFormats options = new ChartFormats(firstDataColumn.isShowZeros(), viewFormat, formatter);

        Profiler.startSection("report", "PieChart:createChart");
        renderChart(dataset, options);
        Profiler.endSection("report", "PieChart:createChart");
    }


    /**
     * Parse view data into a pie dataset.
     * @return Dataset
     */
    @SneakyThrows
    protected Dataset createDataset(ReportDataView aView)
    {
        // Needed below to build the overflow series for each series index.
        ChartViewCustomizerImpl chartCustomizer = context.getRenderCustomizer().getChartViewCustomizer();
        List<List<String>> rows = aView.getRows();
        aView.getColumns();

        PieDatasetWithReferences pieDataset = new PieDatasetWithReferences();
        for (int seriesIndex = 0; seriesIndex < aView.getSeriesCount(); seriesIndex++)
        {
            int seriesValCol = aView.getSeriesColumnIndex(seriesIndex);
            DataColumn seriesValDataCol = aView.getSeriesColumn(seriesIndex);
            Integer seriesLabelCol = aView.getLabelColumnIndex(seriesIndex);
            // Every series needs a label column; a null or negative index fails verification
            // before any row is read.
            AppUtil.verifyArgument(seriesLabelCol != null && seriesLabelCol >= 0, "Invalid categoryColumnIndex: " + seriesLabelCol);
            List<Integer> splitByIndexes = aView.getSegmentColumnIndexes(seriesIndex);

            // Record the category and split-by column indexes.
            columnIndexes.add(seriesLabelCol);
            if (splitByIndexes != null)
                columnIndexes.addAll(splitByIndexes);

            // A series may supply its own column for the drilldown metadata.
            ColumnBinding seriesOptions = aView.getSeriesStyle(seriesIndex);
            // Defaults to the series value column unless the series style names another column.
            DataColumn drilldownDataCol = seriesValDataCol;
            if (seriesOptions != null && seriesOptions.getColumn() != null)
                drilldownDataCol = seriesOptions.getColumn();

            // A fresh collection per series keeps one series' rows from mixing with another's
            // before trimming.
            CategoryTotals unsortedCategories = new CategoryTotals();

            for (int i = 0; i < rows.size(); i++)
            {
                List<String> rowData = rows.get(i);

                if (context.getDisplayOptions().isCanceled())
                {
                    logger.debug("createDataset canceled by user");
                    throw new CanceledByUserException();
                }

                // Look up the series key for this row.
                ChartSeries key = aView.getSeriesName(seriesIndex, rowData, true);
                if (key == null)
                    continue;

                // Add the value for this row.
                String rowReferenceAsString = (String)aView.getMetadata(i, drilldownDataCol, "drilldown");
                // When the view has no drilldown metadata for this row and
                // separateDrilldownRequired is set, the row index is encoded as the reference so
                // the slice can still link back to its table row.
                if (rowReferenceAsString == null && separateDrilldownRequired)
                    rowReferenceAsString = QueryResultSet.createRowReference(i);

                Tally tally = aView.getTally(seriesIndex, rowData);
                AggregateRow aggregateRow = new AggregateRow(key, ReportValueFormatter.parseNumberOrZero(rowData.get(seriesValCol)), rowReferenceAsString, tally);
                unsortedCategories.add(aggregateRow);
            }

            // Keep items up to the view's limit and fold the rest into an overflow item.
            String otherLabel = context.getText("com.syverix.dataplane.report.overflowCategory.name");
            ChartSeries overflowSeries = new ChartSeries(otherLabel, otherLabel, chartCustomizer);
            List<AggregateRow> roundedCategories = unsortedCategories.topItemsWithRest(aView.getSeriesLimit(), overflowSeries, AggregateRow.ORDER);
            Iterator<AggregateRow> rows1 = roundedCategories.iterator();

            while (rows1.hasNext())
            {
                AggregateRow aggregateRow = rows1.next();
                List<String> labels = aggregateRow.getLabels();
                ChartSeries key = aggregateRow.getKey();
                Tally tally = aggregateRow.getTally();
                double value = aggregateRow.getSum();

                // All series write into the same pie dataset, so a view with several series yields
                // one pie whose slices come from every series.
                pieDataset.addValue(key, value, labels, tally);
            }
        }

        return pieDataset;
    }


    protected void stylePlot(PiePlot aChart, List<ChartSeries> aLabels, ChartFormats aOptions)
    {
        int i = 0;
        Random colors = ChartUtil.createColorRandomizer();
        ChartViewCustomizerImpl chartCustomizer = context.getRenderCustomizer().getChartViewCustomizer();

        // Null and zero values are ignored, so they get no slice or label, and the zero interior
        // gap lets the pie fill the plot area.
        aChart.setSectionOutlinesVisible(false);
        aChart.setShadowPaint(null);
        aChart.setIgnoreNullValues(true);
        aChart.setIgnoreZeroValues(true);
        aChart.setInteriorGap(0.0);

        if (aOptions.isLabelled())
        {
            // The {2} pattern shows each section's percentage, formatted with the formatter's
            // percent format; the integer format serves the value placeholder.
            aChart.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}", aOptions.getChartOptions().getIntegerFormat(), aOptions.getChartOptions().getPercentFormat()));
            // Simple labels are drawn over the sections themselves, limited to 0.2 of the plot
            // width, with a transparent background and no shadow or outline.
            aChart.setSimpleLabels(true);
            aChart.setLabelBackgroundPaint(ChartUtil.getDefaultTransparentColor());
            aChart.setLabelShadowPaint(null);
            aChart.setLabelOutlineStroke(null);
            aChart.setMaximumLabelWidth(0.2);
            aChart.setLabelFont(ChartUtil.getDefaultSmallerFont(reportFormat, context));
        }
        else
            aChart.setLabelGenerator(null);
        aChart.setLabelGap(0.0);
        aChart.setBackgroundPaint(ChartUtil.getDefaultTransparentColor());
        aChart.setOutlineVisible(false);

        for (ChartSeries label : aLabels)
        {
            // The running index i and the shared randomizer go to getSeriesColors for each key in
            // list order, so a key's colour depends on its position in aLabels.
            ColorPair pair = ChartUtil.getSeriesColors(label, i, reportFormat, chartCustomizer, colors, context);
            aChart.setSectionPaint(label, pair.getPrimaryColor());
            aChart.setSectionOutlinePaint(label, pair.getSecondaryColor());
            aChart.setSectionOutlineStroke(label, ChartUtil.getDefaultOutlineStroke());
            i++;
        }

        // Replaces the standard tooltip generator set when the chart was created; ItemKeyFactory
        // requires this Dataplane type for pie plots.
        aChart.setToolTipGenerator(new DataplanePieToolTipGenerator(aOptions.getChartOptions()));

        // Without drilldown no URL generator is set here, and createPieChart is called without
        // URLs, so the plot then has none.
        if (context.hasDrilldown())
        {
            DrilldownUrlGenerator urlGenerator = new DrilldownUrlGenerator(context);
            aChart.setURLGenerator(urlGenerator);
        }
    }


    protected void renderChart(Dataset aDataset, ChartFormats aOptions)
    {
        // The title is passed to JFreeChart only when TITLE is absent from the chart elements;
        // otherwise the chart gets none.
        String title = null;
        if (!chartElements.contains(ChartElement.TITLE))
            title = this.title;

        PieDataset pieDataset = (PieDataset)aDataset;
        // No legend, standard tooltips that stylePlot later replaces, and no URL generator.
        JFreeChart chart = createPieChart(title, pieDataset, false, true, false);
        applyTheme(chart, reportFormat);
        setChart(chart);

        // Section colours and styles are assigned in the order the dataset returns its keys.
        stylePlot(getPiePlot(), pieDataset.getKeys(), aOptions);
    }


    @Override
    public List<Integer> getColumnIndexes()
    {
        // Returns the live list rather than a copy, so callers see and can change what
        // createDataset recorded.
        return columnIndexes;
    }

                                                 

    private JFreeChart createPieChart(String aTitle, PieDataset aData, boolean aLegend, boolean aTooltips, boolean aUrls)
    {
        PiePlot plot = new HintingPiePlot(aData);
        // RectangleInsets takes top, left, bottom and right, so the plot gets no top inset and 5
        // units on the other three sides.
        plot.setInsets(new RectangleInsets((double)0.0, (double)5.0, (double)5.0, (double)5.0));

        if (aTooltips)
            plot.setToolTipGenerator(new StandardPieToolTipGenerator());

        if (aUrls)
            plot.setURLGenerator(new StandardPieURLGenerator());

        JFreeChart chart = new JFreeChart(aTitle, JFreeChart.DEFAULT_TITLE_FONT, plot, aLegend);
        // Applies the globally registered JFreeChart theme; renderChart then applies the report
        // theme after it.
        ChartFactory.getChartTheme().apply(chart);

        return chart;
    }

}
