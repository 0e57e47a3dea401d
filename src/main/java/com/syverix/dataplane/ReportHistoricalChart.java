/*
 * Builds a JFreeChart time-series chart from one or more report data views and applies the user's
 * chart customizations to it. render walks the views in chartDataset and turns each into a
 * time-keyed dataset with createDataset. The first view builds the chart, its axes and its
 * renderer through initChart; each later view is added to the same plot as another dataset, with a
 * renderer chosen by chartType. Range-axis customization and line or box annotations are applied
 * once all datasets are in place. createDataset fills the rowIndexes and singleZeroSeries fields,
 * which getColumnIndexes and isDrilldownSupported report. The time zone and date format built in
 * the constructor are shared by parsing, tick labels and the date axes.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartAxisScale;
import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.chart.ChartException;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.chart.jfreechart.axes.EnhancedDateAxis;
import com.syverix.dataplane.chart.jfreechart.axes.QuarterDateAxis;
import com.syverix.dataplane.chart.jfreechart.axes.WeeklyDateAxis;
import com.syverix.dataplane.chart.jfreechart.datasets.TimeTableXYDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.labels.DataplaneXYItemLabelGenerator;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingClusteredXYBarRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingDeviationRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingStackedXYAreaRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingStackedXYBarRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingXYAreaRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingXYDifferenceRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingXYLineAndShapeRenderer;
import com.syverix.dataplane.chart.jfreechart.tooltips.XYToolTipGeneratorWithOptionalSeries;
import com.syverix.dataplane.customizer.ChartAxisCustomizer;
import com.syverix.dataplane.customizer.ChartBoxAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartLineAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartShapeAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.InvalidDateColumnException;
import com.syverix.dataplane.util.SimpleDateFormatWithQuarter;

import java.awt.Color;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.xy.XYDataset;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Historical (time-based) chart renderer; the inherited ChartStyler supplies the chart holder,
 * size, locale, context and the separate-drilldown flag used here.
 */
public class ReportHistoricalChart
    extends ChartStyler
{
    private static final Logger logger = LoggerFactory.getLogger(ReportHistoricalChart.class);

	/**
	 * Source views; each item becomes one dataset on the shared plot, and render rejects an empty
	 * list.
	 */
	protected ItemList chartDataset;
    protected QueryTimePeriod period;
    protected String title;
    protected String domainAxisTitle;
    protected String rangeAxisTitle;
    protected List<ChartElement> chartElements;
    protected DataViewFormat chartType;
    protected ReportFormat reportFormat;
    /**
     * Set by createDataset when the only series in a dataset is a built-in one whose values are
     * all zero or NaN; it makes isDrilldownSupported return false.
     */
    protected boolean singleZeroSeries;
    /**
     * Appended to for every series of every view processed, and never cleared, so repeated or
     * multi-view rendering accumulates entries, including duplicates.
     */
    private List<Integer> rowIndexes;
    protected TimeZone timeZone;
    /**
     * Period-dependent formatter shared by tick units, date axes and label formatting; built once
     * in the constructor with the user's locale and time zone.
     */
    protected DateFormat dateFormat;
    
    /**
     * Only stores inputs and derives the time zone and date format; no chart exists until render
     * runs, so getPlot must not be called before then.
     */
    public ReportHistoricalChart(ItemList chartDataset, DataViewFormat chartType, QueryTimePeriod period, String title, String domainAxisTitle, String rangeAxisTitle, List<ChartElement> chartElements, int width, int height, ReportFormat reportFormat, ReportRenderState context) {
        super(context, width, height);
        this.chartDataset = chartDataset;
        this.chartType = chartType;
        this.period = period;
        this.title = title;
        this.domainAxisTitle = domainAxisTitle;
        this.rangeAxisTitle = rangeAxisTitle;
        this.chartElements = chartElements;
        this.reportFormat = reportFormat;
        this.rowIndexes = new ArrayList<>();
        this.timeZone = context.getCurrentUserTimeZone();
        this.dateFormat = createDateFormat(context, period);
    }

    @Override
    public void render() throws ChartException, CanceledByUserException {
        // An empty view list reaches the exception at the end of this method, so a chart always
        // has at least one dataset.
        int length = chartDataset.getItems().size();

        if(length > 0){
            logger.debug("Creating " + length + " datasets");

            for(ReportDataView item : chartDataset.getItems()) {
                
                // Cancellation is checked once per view here and again per row inside
                // createDataset, so long builds can stop between rows.
                if (context.getDisplayOptions().isCanceled()){
                    logger.debug("buildChart canceled by user");
                    throw new CanceledByUserException();
                }
                
                Profiler.startSection("report", "HistoricalChart:createDataset");
                XYDataset dataset = createDataset(item);
                Profiler.endSection("report", "HistoricalChart:createDataset");
                logger.debug("Finished creating dataset");
                ChartLabelFormatter labelFormatter = new ChartLabelFormatter(true, !item.isLegendVisible(), item.isPercentChart(), this.dateFormat, this.context, item.getSeriesStyles());
                ChartFormats chartFormats = new ChartFormats(item.isShowZeros(), item.getFormat(), labelFormatter);
                // The chart is still null only for the first view: initChart builds it from that
                // dataset, while every later view is added to the existing plot at the next
                // dataset index.
                if(getChart() == null) {
                    Profiler.startSection("report", "HistoricalChart:createChart");
                    initChart(dataset, chartFormats);
                    Profiler.endSection("report", "HistoricalChart:createChart");
                } else {
                    applyRendererByType(dataset, chartFormats);
                }
            }
            
            XYPlot xyPlot = getPlot();
            XYPlot _this = xyPlot;

            ChartViewCustomizerImpl cvCust = this.context.getRenderCustomizer().getChartViewCustomizer();
            // With no chart view customizer, a null axis customizer is passed on to
            // applyRangeCustomizer.
            ChartAxisCustomizer axisCust = cvCust != null ? cvCust.buildRangeAxisCustomizer() : null;

            applyRangeCustomizer(xyPlot.getRangeAxis(), axisCust);

            if(cvCust != null) {
                ValueAxis rangeAxis = xyPlot.getRangeAxis();
                // The cast holds because configureDomainAxis always installs a DateAxis subclass
                // as the domain axis.
                DateAxis domainAxis = (DateAxis)xyPlot.getDomainAxis();

                // The bounds are read after every dataset and renderer is in place, so annotations
                // default to the full visible extent. For example, a line annotation with only a
                // start date runs from that date to maxX at the default heights minY and maxY.
                Date minX = domainAxis.getMinimumDate();
                Date maxX = domainAxis.getMaximumDate();

                double minY = rangeAxis.getLowerBound();
                double maxY = rangeAxis.getUpperBound();

                try {
                    for(ChartLineAnnotationCustomizer cliAnnotation : cvCust.buildLineAnnotationCustomizers()) {
                        addAnnotation(cliAnnotation, minX, maxX, minY, maxY);
                    }
                    for(ChartBoxAnnotationCustomizer cliAnnotation : cvCust.buildBoxAnnotationCustomizers()) {
                        addAnnotation(cliAnnotation, minX, maxX, minY, maxY);
                    }
                }
                catch(CustomizerException e) {
                    // Only the customizer's message is kept; the original exception is not
                    // attached as a cause.
                    throw new ChartException(e.getMessage());
                }
            }
        }
        else{
            throw new ChartException("At least one dataset must be specified in chart");
        }
    }
    
    /**
     * YEAR uses a fixed four-digit year, QUARTER uses the quarter-aware formatter, MONTH uses the
     * localized month-year pattern from the text resources, and every other period, including DAY
     * and WEEK, uses the day-month-year pattern.
     */
    private static DateFormat createDateFormat(ReportRenderState context, QueryTimePeriod period){
        Locale locale = context.getCurrentUserLocale();
        TimeZone timeZone = context.getCurrentUserTimeZone();
        DateFormat dateFormat;
        
        switch(period) {
        case YEAR:
            dateFormat = new SimpleDateFormat("yyyy", locale);
            break;
        case QUARTER:
            dateFormat = new SimpleDateFormatWithQuarter(locale);
            break;
        case MONTH:
            dateFormat = new SimpleDateFormat(context.getText("com.syverix.dataplane.date.monthYearPattern"), locale);
            break;
        default:
            dateFormat = new SimpleDateFormat(context.getText("com.syverix.dataplane.date.dayMonthYearPattern"), locale);
            break;
        }
        
        // Without this the formatter would use the JVM default zone, and tick labels could fall on
        // a different day than the periods built in the user's zone.
        dateFormat.setTimeZone(timeZone);
        
        return dateFormat;
    }
    
    /**
     * Builds the candidate tick spacings the date axis may choose from. DAY deliberately falls
     * through into WEEK, so a daily chart can step 1 to 4 days and then every weekly or multi-year
     * step; MONTH falls through into QUARTER in the same way. YEAR offers 1, 2, 5 and 10 years,
     * and any other period throws IllegalArgumentException.
     */
    protected static TickUnits createTickUnits(QueryTimePeriod period, DateFormat dateFormat) {
        TickUnits units = new TickUnits();
        
        switch(period) {
        case DAY:
            units.add(new DateTickUnit(DateTickUnitType.DAY, 1, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 2, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 3, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 4, dateFormat));
        case WEEK:
            units.add(new DateTickUnit(DateTickUnitType.DAY, 7, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 14, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 3*7, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 4*7, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 8*7, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 16*7, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 32*7, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 48*7, dateFormat));
            // Years are expressed here as day counts (365, 730 and so on), so a daily chart
            // spanning a decade can still step in roughly one-year units.
            units.add(new DateTickUnit(DateTickUnitType.DAY, 365, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 730, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 1095, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 1460, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 1825, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.DAY, 3650, dateFormat));
            break;
        case MONTH:
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 1, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 2, dateFormat));
        case QUARTER:
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 3, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 6, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 9, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 12, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 24, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 36, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 48, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 60, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.MONTH, 120, dateFormat));
            break;
        case YEAR:
            units.add(new DateTickUnit(DateTickUnitType.YEAR, 1, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.YEAR, 2, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.YEAR, 5, dateFormat));
            units.add(new DateTickUnit(DateTickUnitType.YEAR, 10, dateFormat));
            break;
        default:
            throw new IllegalArgumentException("Unknown time period: " + period.toString()); 
        }
        
        return units;
    }

    /**
     * MIDDLE places each value at the centre of its time period, which matches the MIDDLE
     * tick-mark position set in configureDomainAxis.
     */
    private TimeTableXYDatasetWithReferences createReferenceDataset(ReportDataView dataSource) {
        TimeTableXYDatasetWithReferences dataset = new TimeTableXYDatasetWithReferences(this.timeZone, this.locale, createSorter(dataSource));
        dataset.setXPosition(TimePeriodAnchor.MIDDLE);

        return dataset;
    }

    /**
     * For each series column and each row, this builds a series name, the row's time period and
     * the numeric value, then adds them to the dataset, summing values that land in the same
     * period and series. It then handles the first built-in series that holds only zeros: it flags
     * the chart when that series is the only one, and otherwise removes the series.
     */
    protected XYDataset createDataset(ReportDataView dataSource) throws ChartException, CanceledByUserException
    {
        this.context.getRenderCustomizer().getChartViewCustomizer();
        List<List<String>> results = dataSource.getRows();
        Class<?> timePeriodClass = CalendarPeriods.periodClass(period); 
        TimeTableXYDatasetWithReferences dataset = createReferenceDataset(dataSource);
        double value;
        
        Profiler.startSection("report", "HistoricalChart:createDataset:iterateSeries");

        for(int i = 0; i < dataSource.getSeriesCount(); i++) {
            dataSource.getSeriesColumn(i);
            
            // Position of this series' value within each row's list of cell strings.
            int columnIndex = dataSource.getSeriesColumnIndex(i); 
            DataColumn column = dataSource.getSeriesColumn(i);
            ColumnBinding binding = dataSource.getSeriesStyle(i);
            
            // Drilldown metadata is looked up on the column bound by the series style when there
            // is one, and on the series' own column otherwise.
            DataColumn drilldownColumn = column;
            if(binding != null && binding.getColumn() != null) {
                drilldownColumn = binding.getColumn();
            }
            // Added once per series, not once per row, so a view with three series contributes
            // three groups of indexes.
            rowIndexes.addAll(dataSource.getSegmentColumnIndexes(i));
            
            for(int rowIndex = 0; rowIndex < results.size(); rowIndex++) {
                List<String> row = results.get(rowIndex);

                if (this.context.getDisplayOptions().isCanceled()){
                    logger.debug("createDataset canceled by user");
                    throw new CanceledByUserException();
                }
                
                Profiler.startSection("report", "HistoricalChart:createDataset:iterateRows:buildSeriesName");
                ChartSeries name = dataSource.getSeriesName(i, row);
                Profiler.endSection("report", "HistoricalChart:createDataset:iterateRows:buildSeriesName");

                // Rows for which no series name can be built contribute no value to any series.
                if(name == null) {
                    continue;
                }
                
                Calendar cal;
                
                Profiler.startSection("report", "HistoricalChart:createDataset:iterateRows:parseTimePeriodForRow");
                try {
                    // A bad date aborts the whole chart with a ChartException instead of skipping
                    // the row.
                    cal = dataSource.getCalendar(rowIndex, this.timeZone, this.period);
                }
                catch(InvalidDateColumnException e) {
                    throw new ChartException("Could not parse time period in report data: " + e.getMessage(), e);
                }
                Profiler.endSection("report", "HistoricalChart:createDataset:iterateRows:parseTimePeriodForRow");

                double valueToSum = ReportValueFormatter.parseNumberOrZero(row.get(columnIndex));

                Profiler.startSection("report", "HistoricalChart:createDataset:iterateRows:constructTimePeriod");
                // JFreeChart builds the period of the chosen class that contains this instant.
                // With MONTH, rows dated 3 March and 20 March both map to the same March period
                // and are summed below.
                RegularTimePeriod timePeriod = RegularTimePeriod.createInstance(timePeriodClass, cal.getTime(), timeZone, locale);
                Profiler.endSection("report", "HistoricalChart:createDataset:iterateRows:constructTimePeriod");
                
                List<Object> drilldownParameters = new ArrayList<Object>();

                // When the row carries no drilldown metadata but the styler requires separate
                // drilldown, a reference to the row index is used so the point can still be traced
                // to its row.
                String s = (String)dataSource.getMetadata(rowIndex, drilldownColumn, "drilldown");
                if (s == null && this.separateDrilldownRequired)
                    s = QueryResultSet.createRowReference(rowIndex);
                
                if(s != null)
                    drilldownParameters.add(s);
                
                Tally index = null;
                
                // Both checks are made before getValue, so it is only asked for a series and
                // period that are already present. The cell may still be empty, which is why num
                // is tested for null. For example, values 5 and 7 in the same period and series
                // give 12.
                if (dataset.getValues().getColumnKeys().contains(name) && dataset.getValues().getRowIndex(timePeriod) >= 0)
                {
                    value = valueToSum;
                    Double num = (Double) dataset.getValues().getValue(timePeriod, name);
                    if (num != null)
                        value += num;
                    // The tally already stored for this cell is merged into the row's tally below,
                    // so the cell's tally covers every row summed into it.
                    index = dataset.getTally(timePeriod, name);
                }
                else
                {
                    value = valueToSum;
                }
                
                Tally tmp = dataSource.getTally(i, row);
                if(index != null) {
                    tmp.add(index);
                }
                // The value passed here already includes any earlier value for the same period and
                // series.
                dataset.add(timePeriod, value, name, drilldownParameters, tmp);
            }
        }
        Profiler.endSection("report", "HistoricalChart:createDataset:iterateSeries");

        Profiler.startSection("report", "HistoricalChart:createDataset:zeroFillMissingValues");
                
        // Runs before the all-zero scan below.
        dataset.zeroFillMissingValues();
        
        ChartSeries zerosSeriesKey = null;
        int seriesCount = dataset.getSeriesCount();
        
        // Only built-in series are examined, and the scan stops at the first one whose values are
        // all 0 or NaN. A second all-zero built-in series is left in place.
        for(int s = 0; s < seriesCount; s++) {
            ChartSeries seriesKey = (ChartSeries)dataset.getSeriesKey(s);
            
            if(seriesKey.isBuiltIn()) {
                boolean zeros = true;
                
                for(int r = 0; r < dataset.getItemCount(); r++) {
                    double datum = dataset.getYValue(s, r);
                    
                    if(datum != 0 && !Double.isNaN(datum)) {
                        zeros = false;
                        break;
                    }
                }
                
                if(zeros) {
                    zerosSeriesKey = seriesKey;
                    break;
                }
            }
        }
        
        if(zerosSeriesKey != null) {
            // A lone all-zero series is kept so the chart still has data; the flag then turns
            // drilldown off.
            if(seriesCount == 1) {
                this.singleZeroSeries = true;
            }
            else {
                // The periods are collected first, so that the removals do not disturb the loop
                // over item indexes.
                List<TimePeriod> timePeriods = new ArrayList<TimePeriod>();
                
                for(int x = 0; x < dataset.getItemCount(); x++) {
                    timePeriods.add(dataset.getTimePeriod(x));
                }
                
                for(TimePeriod period: timePeriods) {
                    dataset.remove(period, zerosSeriesKey);
                }
            }
        }
        
        Profiler.endSection("report", "HistoricalChart:createDataset:zeroFillMissingValues");

        return dataset;
    }
    
    /**
     * Valid only after initChart has called setChart; render's null check shows that getChart can
     * still be null before the first view is processed.
     */
    public XYPlot getPlot() {
        return getChart().getXYPlot();
    }
    
    /**
     * The first dataset is already in the plot (createChart put it there), so only its renderer is
     * replaced. Any other dataset is appended at the next index; for example, with one dataset
     * present, the second view goes to index 1.
     */
    private void setRendererForDataset(XYDataset dataset, XYItemRenderer renderer) {
        XYPlot plot = getPlot();
        int index = plot.indexOf(dataset);
        
        if(index >= 0) {
            plot.setRenderer(index, renderer);
        }
        else {
            int number = plot.getDatasetCount();
            plot.setDataset(number, dataset);
            plot.setRenderer(number, renderer);
        }
    }
    
    protected void configureRenderer(AbstractXYItemRenderer renderer, XYDataset dataset, ChartFormats chartFormats) {
        // Series styling starts at series 0 of this dataset's own keys.
        applySeriesStyles(renderer, 0, getSeriesKeys(dataset), this.reportFormat, this.context);
        
        renderer.setDefaultToolTipGenerator(new XYToolTipGeneratorWithOptionalSeries(new TooltipItemBuilder(chartFormats)));
        
        // Item labels reuse the same tooltip item builder as the tooltips, so the labels and
        // tooltips show the same formatted values.
        if (chartFormats.isLabelled())
        {
            renderer.setDefaultItemLabelsVisible(true);
            renderer.setDefaultItemLabelGenerator(new DataplaneXYItemLabelGenerator(new TooltipItemBuilder(chartFormats)));
            renderer.setDefaultItemLabelFont(ChartUtil.getDefaultSmallerFont(this.reportFormat, this.context));
        }
        
        // URLs are generated only when the render context has drilldown.
        if(this.context.hasDrilldown()) {
            renderer.setURLGenerator(new DrilldownUrlGenerator(this.context));
        }
    }
    
    /**
     * Every series key must be a ChartSeries; createDataset adds its series under ChartSeries
     * names.
     */
    private static List<ChartSeries> getSeriesKeys(XYDataset dataset) {
        List<ChartSeries> keys = new ArrayList<ChartSeries>(dataset.getSeriesCount());
        
        for(int i = 0; i < dataset.getSeriesCount(); i++) {
            keys.add((ChartSeries)dataset.getSeriesKey(i));
        }
        
        return keys;
    }
    
    /**
     * A chart type not listed here gets no renderer. For the first view, the lines-only renderer
     * from createChart then stays; later views are not added to the plot at all.
     */
    private void applyRendererByType(XYDataset dataset, ChartFormats chartFormats)
    {
        switch(this.chartType) {

        case RELATIVE_COLUMN_CHART:
        case COLUMN_CHART:
            addColumnRenderer(dataset, chartFormats);
            break;

        case NON_STACKED_COLUMN_CHART:
            addClusteredColumnRenderer(dataset, chartFormats);
            break;
            
        case LINE_CHART:
            addLineRenderer(dataset, chartFormats);
            break;
            
        case AREA_CHART:
            addAreaRenderer(dataset, chartFormats);
            break;
            
        case LINE_DIFFERENCE_CHART:
            addDifferenceRenderer(dataset, chartFormats);
            break;
            
        case MAX_MIN_CHART:
            addDeviationRenderer(dataset, chartFormats);
            break;
        }
    }
        
    /**
     * Shared by COLUMN_CHART and RELATIVE_COLUMN_CHART; series are stacked, and a percent view
     * draws each stack as percentages on a percent-formatted range axis.
     */
    protected void addColumnRenderer(XYDataset dataset, ChartFormats chartFormats) {
        StackedXYBarRenderer renderer = new HintingStackedXYBarRenderer();
        
        configureRenderer(renderer, dataset, chartFormats);
        styleBarRenderer(renderer);
        
        boolean isPercentageChart = chartFormats.getViewFormat().isPercentChart();
        
        if (isPercentageChart)
            configurePercentAxis((NumberAxis) getPlot().getRangeAxis());
        
        renderer.setRenderAsPercentages(isPercentageChart);

        setRendererForDataset(dataset, renderer);
    }
    
    /**
     * Places the series' bars side by side within each period instead of stacking them.
     */
    protected void addClusteredColumnRenderer(XYDataset dataset, ChartFormats chartFormats){
        HintingClusteredXYBarRenderer renderer = new HintingClusteredXYBarRenderer();
        
        configureRenderer(renderer, dataset, chartFormats);
        styleBarRenderer(renderer);
        
        setRendererForDataset(dataset, renderer);
    }
    
    /**
     * A margin of 0.3 trims 30% off each bar's width. The fallback positions place labels at the
     * bar centre when they do not fit at the normal position.
     */
    private void styleBarRenderer(XYBarRenderer renderer){
        renderer.setShadowVisible(false);
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setDrawBarOutline(false);

        renderer.setMargin(0.3f);
        
        renderer.setPositiveItemLabelPositionFallback(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.BOTTOM_CENTER));
        renderer.setNegativeItemLabelPositionFallback(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.BOTTOM_CENTER));
    }
    
    /**
     * Draws each series as a line with a shaded band, filled with the report format's default
     * translucency.
     */
    protected void addDeviationRenderer(XYDataset dataset, ChartFormats chartFormats) {
        DeviationRenderer renderer = new HintingDeviationRenderer(true, true);
        
        configureRenderer(renderer, dataset, chartFormats);

        renderer.setAlpha(ChartUtil.getDefaultFillColorAlphaAsFloat(this.reportFormat));
        
        setRendererForDataset(dataset, renderer);
    }
    
    /**
     * Shapes are dropped once the point count reaches a tenth of the chart's pixel width. For
     * example, on an 800-pixel chart a series with 80 or more points is drawn as a plain line.
     */
    protected void addLineRenderer(XYDataset dataset, ChartFormats chartFormats) {
        XYLineAndShapeRenderer renderer = new HintingXYLineAndShapeRenderer();

        configureRenderer(renderer, dataset, chartFormats);
        
        // Switch off shapes for series with large numbers of data points
        int width = getSize().width/10;
        
        for (int i = 0; i < dataset.getSeriesCount(); i++){
            int itemCount = dataset.getItemCount(i);
            if (itemCount >= width)
                renderer.setSeriesShapesVisible(i, false);
        }

        // Point shapes are filled with the fill paint that the applied series styles set.
        renderer.setUseFillPaint(true);
        
        setRendererForDataset(dataset, renderer);
    }

    /**
     * Several series are stacked; a single series uses the plain area renderer. The cast below
     * relies on both renderer classes being XYAreaRenderer subtypes.
     */
    protected void addAreaRenderer(XYDataset dataset, ChartFormats chartFormats) {
        AbstractXYItemRenderer renderer;
        
        if(dataset.getSeriesCount() > 1) {
            renderer = new HintingStackedXYAreaRenderer(XYAreaRenderer.AREA);
        }
        else {
            renderer = new HintingXYAreaRenderer(XYAreaRenderer.AREA);
        }
        
        configureRenderer(renderer, dataset, chartFormats);
        
        ((XYAreaRenderer)renderer).setOutline(true);
        
        setRendererForDataset(dataset, renderer);
    }
    
    /**
     * Shading above the crossing uses the first series' primary colour and shading below uses the
     * second's; with only one series, both use the first colour. The dataset must have at least
     * one series, since keys.get(0) is read unconditionally.
     */
    protected void addDifferenceRenderer(XYDataset dataset, ChartFormats chartFormats) {
        XYDifferenceRenderer renderer = new HintingXYDifferenceRenderer();
        
        configureRenderer(renderer, dataset, chartFormats);

        ChartViewCustomizerImpl cvCust = this.context.getRenderCustomizer().getChartViewCustomizer();

        Random random = new Random();
        
        renderer.setShapesVisible(true);
        
        List<ChartSeries> keys = getSeriesKeys(dataset);
        
        ColorPair defaultColors1 = ChartUtil.getSeriesColors(keys.get(0), 0, this.reportFormat, cvCust, random, this.context);
        ColorPair defaultColors2 = keys.size() > 1 ? ChartUtil.getSeriesColors(keys.get(1), 1, this.reportFormat, cvCust, random, this.context) : defaultColors1;
        
        renderer.setPositivePaint(defaultColors1.getPrimaryColor());
        renderer.setNegativePaint(defaultColors2.getPrimaryColor());
        
        setRendererForDataset(dataset, renderer);
    }
    
    /**
     * Annotations that are not complete are skipped silently. Each missing bound falls back to the
     * current axis extent, and dates are parsed as yyyy-MM-dd in the user's time zone and locale.
     * X values become epoch milliseconds, the unit the date axis uses.
     */
    protected void addAnnotation(ChartShapeAnnotationCustomizer annCust, Date minX, Date maxX, double minY, double maxY) throws ChartException {
        if(!annCust.isComplete())
            return;
        
        Date dateX1;
        Date dateX2;
        double startY;
        double endY;
        
        try {
            dateX1 = (annCust.getDomainFrom() != null ? CalendarPeriods.parseDate(annCust.getDomainFrom(), "yyyy-MM-dd", this.timeZone, this.locale) : minX);
            dateX2 = (annCust.getDomainTo() != null ? CalendarPeriods.parseDate(annCust.getDomainTo(), "yyyy-MM-dd", this.timeZone, this.locale) : maxX);
            startY = (annCust.getRangeFrom() != null ? annCust.getRangeFrom() : minY);
            endY = (annCust.getRangeTo() != null ? annCust.getRangeTo() : maxY);
        }
        catch(ParseException e) {
            throw new ChartException("Couldn't parse annotation date", e);
        }

        double startX = dateX1.getTime();
        double endX = dateX2.getTime();
        
        // Only boxes are normalised so that start is at most end; for example, a range of 50 to 10
        // becomes 10 to 50. Lines keep their given direction.
        if(annCust instanceof ChartBoxAnnotationCustomizer) {
            if(endX < startX) {
                double tmp = startX;
                startX = endX;
                endX = tmp;
            }
            
            if(startY > endY) {
                double tmp = startY;
                startY = endY;
                endY = tmp;
            }
        }
        
        Color color = (annCust.getColor() != null ? annCust.getColor() : ChartUtil.getDefaultAnnotationColor());
        // The stroke comes from the customizer's line style and width; the colour falls back to
        // the default annotation colour.
        Stroke stroke = ChartUtil.getDefaultAnnotationStroke(annCust.getLineStyle(), annCust.getLineWidth());
        
        XYAnnotation annotation;
        
        if(annCust instanceof ChartBoxAnnotationCustomizer) {
            annotation = new XYBoxAnnotation(startX, startY, endX, endY, stroke, color);
        }
        else {
            annotation = new XYLineAnnotation(startX, startY, endX, endY, stroke, color);
        }
        
        getPlot().addAnnotation(annotation);
    }
    
    /**
     * Swaps in a log axis when the customizer asks for one, so every later setting in this method
     * applies to the axis that is actually shown. Listing an element in chartElements hides it:
     * RANGE_AXIS hides the whole axis, and the label and tick-mark entries hide only those parts.
     */
    protected void configureRangeAxis(XYDataset dataset, ChartAxisCustomizer axisCust) {
        XYPlot plot = getPlot();
        
        NumberAxis axis = (NumberAxis)plot.getRangeAxis();
        
        if(axisCust != null) {
            if(axisCust.getScale() == ChartAxisScale.LOG) {
                // Use a true logarithmic axis (with negative values allowed)
                LogarithmicAxis logAxis = new LogarithmicAxis(axis.getLabel());
                logAxis.setAllowNegativesFlag(true);
                plot.setRangeAxis(logAxis);
                axis = logAxis;
            }
            
            // A customizer name overrides the label copied from the original axis.
            if(axisCust.getName() != null) {
                axis.setLabel(axisCust.getName());
            }
        }
        
        axis.setStandardTickUnits(createTickUnits());
        axis.setAxisLineVisible(true);
        
        if(this.chartElements.contains(ChartElement.RANGE_AXIS)) {
            axis.setVisible(false);
            
            // A hidden range axis gives up its left and right offsets, so the plot extends to the
            // edges; the top and bottom offsets are kept.
            RectangleInsets offset = plot.getAxisOffset();
            plot.setAxisOffset(new RectangleInsets(
                offset.getTop(),
                0,
                offset.getBottom(),
                0
                ));
        }
        else {
            if(!this.chartElements.contains(ChartElement.RANGE_AXIS_LABELS)) {
                axis.setTickLabelsVisible(true);
                axis.setTickLabelInsets(new RectangleInsets(6, 10, 6, 10));
            }
            else {
                axis.setTickLabelsVisible(false);
            }
            
            if(!this.chartElements.contains(ChartElement.RANGE_AXIS_TICK_MARKS)) {
                axis.setTickMarksVisible(true);
                axis.setTickMarkInsideLength(0);
                axis.setTickMarkOutsideLength(6);
                axis.setMinorTickMarksVisible(false);
            }
            else {
                axis.setTickMarksVisible(false);
                axis.setMinorTickMarksVisible(false);
            }
        }
        
        // A 10% upper margin leaves headroom above the highest value. With no lower margin and
        // zero included, a 0 to 200 data range shows from 0 to about 220.
        axis.setUpperMargin(0.1f);
        axis.setLowerMargin(0.0);

        axis.setAutoRangeIncludesZero(true);
    }
    
    /**
     * Replaces the plot's DateAxis with a period-aware subclass that carries the label, zone,
     * locale and date format, sets tick spacing from createTickUnits, fits the range to the
     * dataset and applies the chartElements visibility rules.
     */
    protected void configureDomainAxis(XYDataset dataset, ChartAxisCustomizer axisCust) {
        XYPlot plot = getPlot();
        int seriesCount = dataset.getSeriesCount();
        
        ValueAxis axis = (DateAxis)plot.getDomainAxis();
        
        if(axisCust != null && axisCust.getName() != null) {
            axis.setLabel(axisCust.getName());
        }
        
        DateAxis dateAxis;
        
        switch(this.period) {
        case QUARTER:
            dateAxis = new QuarterDateAxis(axis.getLabel(), this.timeZone, this.locale, this.dateFormat);
            break;
            
        case WEEK:
            dateAxis = new WeeklyDateAxis(axis.getLabel(), this.timeZone, this.locale, this.dateFormat);
            break;
            
        default:
            dateAxis = new EnhancedDateAxis(axis.getLabel(), this.timeZone, this.locale, this.dateFormat);
            break;
        }
        
        // The style is copied from the old axis before setDomainAxis; afterwards, getDomainAxis
        // would return the new axis itself.
        copyAxisStyle(plot.getDomainAxis(), dateAxis);

        plot.setDomainAxis(dateAxis);

        dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        dateAxis.setStandardTickUnits(createTickUnits(this.period, this.dateFormat));
        
        // The bounds are in milliseconds. A single-period dataset gives equal minimum and maximum,
        // and adding 1 ms keeps the range length positive.
        if(seriesCount > 0) {
            double minDomainValue = DatasetUtils.findMinimumDomainValue(dataset).longValue();
            double maxDomainValue = DatasetUtils.findMaximumDomainValue(dataset).longValue();

            if (maxDomainValue <= minDomainValue)
                maxDomainValue = minDomainValue + 1;

            dateAxis.setRange(minDomainValue, maxDomainValue);
        }
        
        if(this.chartElements.contains(ChartElement.DOMAIN_AXIS)) {
            dateAxis.setVisible(false);
            
            // A hidden domain axis gives up its top and bottom offsets; the left and right offsets
            // are kept.
            RectangleInsets offset = plot.getAxisOffset();
            plot.setAxisOffset(new RectangleInsets(
                0,
                offset.getLeft() + 0,
                0,
                offset.getRight() + 0));
        }
        else {
            if(!this.chartElements.contains(ChartElement.DOMAIN_AXIS_LABELS)) {
                dateAxis.setTickLabelsVisible(true);
                dateAxis.setTickLabelInsets(new RectangleInsets(10, 10, 10, 10));
            }
            else {
                dateAxis.setTickLabelsVisible(false);
            }
            
            // Unlike the range axis, the domain axis also shows minor tick marks, outside the axis
            // only.
            if(!this.chartElements.contains(ChartElement.DOMAIN_AXIS_TICK_MARKS)) {
                dateAxis.setTickMarksVisible(true);
                dateAxis.setTickMarkInsideLength(0);
                dateAxis.setTickMarkOutsideLength(6);
                dateAxis.setMinorTickMarksVisible(true);
                dateAxis.setMinorTickMarkInsideLength(0);
                dateAxis.setMinorTickMarkOutsideLength(6);
            }
            else {
                dateAxis.setTickMarksVisible(false);
                dateAxis.setMinorTickMarksVisible(false);
            }
        }
        
        return;
    }
    
    /**
     * Creates the base chart with one dataset: a date axis with 2% margins, a number axis and a
     * lines-only renderer that applyRendererByType replaces for the listed chart types. No legend
     * is created. The range axis's zero-inclusion set here is later overridden by
     * configureRangeAxis.
     */
    private static JFreeChart createChart(XYDataset dataset, String title, String xAxisLabel, String yAxisLabel) {
        ValueAxis xAxis = new DateAxis(xAxisLabel);
        xAxis.setLowerMargin(0.02);
        xAxis.setUpperMargin(0.02);
        NumberAxis yAxis = new NumberAxis(yAxisLabel);
        yAxis.setAutoRangeIncludesZero(false);

        XYItemRenderer renderer = new HintingXYLineAndShapeRenderer(true, false);

        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        
        ChartUtils.applyCurrentTheme(chart);
        
        return chart;
    }

    // This is where we start configuring the JFreeChart
    protected void initChart(XYDataset dataset, ChartFormats chartFormats) {
        // Builds the chart for the first view, then configures the range axis, the domain axis and
        // the renderer in that order. The renderer comes last, so a percent column chart formats
        // the range axis after it may have been replaced by a log axis.
        ChartViewCustomizerImpl cvCust = this.context.getRenderCustomizer().getChartViewCustomizer();
        // First test if the user has specified a range axis name; this will overrule the default
        ChartAxisCustomizer axisCust = cvCust != null ? cvCust.buildRangeAxisCustomizer() : null;
        ChartAxisCustomizer domainAxisCust = cvCust != null ? cvCust.buildDomainAxisCustomizer() : null;
        
        // An element listed in chartElements is suppressed; for example, listing TITLE passes a
        // null title, so no title is drawn.
        String title = this.chartElements.contains(ChartElement.TITLE) ? null : this.title;
        String xAxisLabel = this.chartElements.contains(ChartElement.DOMAIN_AXIS_TITLE) ? null : this.domainAxisTitle;
        String yAxisLabel = this.chartElements.contains(ChartElement.RANGE_AXIS_TITLE) ? null : this.rangeAxisTitle;
        
        logger.debug("Calling JFreeChart to construct chart");
        Profiler.startSection("report", "JFreeChart internal");
        JFreeChart chart = createChart(dataset, title, xAxisLabel, yAxisLabel);
        applyTheme(chart, this.reportFormat);
        setChart(chart);
        Profiler.endSection("report", "JFreeChart internal");
        logger.debug("JFreeChart finished constructing chart");
        
        XYPlot plot = getPlot();
        
        ((DateAxis)plot.getDomainAxis()).setTickUnit(new DateTickUnit(DateTickUnitType.DAY, 1, this.dateFormat), false, false);

        // Listing BACKGROUND makes the plot background transparent; BORDER and the gridline
        // entries likewise hide what they name.
        if(this.chartElements.contains(ChartElement.BACKGROUND)) {
            plot.setBackgroundPaint(ChartUtil.getDefaultTransparentColor());
        }
        
        if(this.chartElements.contains(ChartElement.BORDER)) {
            plot.setOutlineVisible(false);
        }
        
        if(this.chartElements.contains(ChartElement.RANGE_GRIDLINES)) {
            plot.setRangeGridlinesVisible(false);
        }
        
        if(this.chartElements.contains(ChartElement.DOMAIN_GRIDLINES)) {
            plot.setDomainGridlinesVisible(false);
        }
        
        RectangleInsets insets = plot.getInsets();
        plot.setInsets(new RectangleInsets(
            insets.getTop(),
            insets.getLeft(),
            insets.getBottom(),
            30.0));
        
        // Both axes read the first view's dataset, so later views are drawn against ranges fitted
        // to the first one.
        configureRangeAxis(dataset, axisCust);
        configureDomainAxis(dataset, domainAxisCust);
        
        applyRendererByType(dataset, chartFormats);
    }

    /**
     * Returns the live list, not a copy, so callers share the entries accumulated by
     * createDataset.
     */
    @Override
    public List<Integer> getColumnIndexes() {
        return rowIndexes;
    }
    
    /**
     * Drilldown is reported as unsupported only when a lone all-zero built-in series was kept.
     */
    @Override
    public boolean isDrilldownSupported() {
        return !this.singleZeroSeries;
    }

}
