/*
 * Builds the dataset for a historical chart whose points are an average with a minimum-to-maximum
 * band for each time period. For each series index it walks every row, finds or creates the series
 * for the row's key, converts the row date to a period, adds the three statistics and records a
 * reference back to the table row with its tally. createDataset is the hook the base class calls,
 * and it returns this dataset.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.chart.ChartException;
import com.syverix.dataplane.chart.jfreechart.YIntervalSeriesWithTimePeriods;
import com.syverix.dataplane.chart.jfreechart.datasets.YIntervalSeriesCollectionWithReferences;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.InvalidDateColumnException;

import java.util.Calendar;
import java.util.List;

import lombok.SneakyThrows;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.xy.XYDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntervalXYChart
    extends ReportHistoricalChart
{
    private static final Logger logger = LoggerFactory.getLogger(IntervalXYChart.class);


    public IntervalXYChart(ItemList aList, DataViewFormat aFormat, QueryTimePeriod aPeriod, String aTitle, String aXLabel, String aYLabel,
                                                           List<ChartElement> reportElems, int aWidth, int aHeight, ReportFormat aFormat2, ReportRenderState aContext)
    {
        super(aList, aFormat, aPeriod, aTitle, aXLabel, aYLabel, reportElems, aWidth, aHeight, aFormat2, aContext);
    }


    /**
     * Parse view data into a dataset.
     * @return Dataset
     */
    @SneakyThrows
    protected YIntervalSeriesCollectionWithReferences createReferenceDataset(ReportDataView aView)
    {
        context.getRenderCustomizer().getChartViewCustomizer();
        List<List<String>> rows = aView.getRows();
        List<String> cols = aView.getCanonicalColumnNames();
        // All three statistic columns must be present: indexOf returns -1 for a missing name, and
        // the rowData.get calls below then throw IndexOutOfBoundsException.
        int statMinIdx = cols.indexOf("stat_min");        
        int statMaxIdx = cols.indexOf("stat_max");
        int statAveIdx = cols.indexOf("stat_ave");        

        Class periodClass = CalendarPeriods.periodClass(period);

        YIntervalSeriesCollectionWithReferences dataset = new YIntervalSeriesCollectionWithReferences();
        // Places each item's x value at the midpoint of its period, which lines up with the middle
        // tick marks that CenteredTickTimeChart sets.
        dataset.setXPosition(TimePeriodAnchor.MIDDLE);

        // Rows are scanned once per series index, so 2 series and 10 rows make 20 passes, each of
        // which may add a point to a different series.
        for (int s = 0; s < aView.getSeriesCount(); s++)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                List<String> rowData = rows.get(i);

                // Cancellation is polled on every row so a long build stops promptly;
                // @SneakyThrows lets checked exceptions leave without a throws clause.
                if (context.getDisplayOptions().isCanceled())
                {
                    logger.debug("createDataset canceled by user");
                    throw new CanceledByUserException();
                }

                // Look up the proper series using the column and row from the current dataset.  If not found, create
                // the series and add it.
                ChartSeries key = aView.getSeriesName(s, rowData);
                if (key == null)
                    continue;
                YIntervalSeriesWithTimePeriods series = null;
                // Reusing an existing series by key means rows from different series indexes that
                // resolve to the same key merge into one series.
                int seriesNum = dataset.indexOf(key);
                if (seriesNum >= 0)
                {
                    series = (YIntervalSeriesWithTimePeriods)dataset.getSeries(seriesNum);
                }
                else
                {
                    series = new YIntervalSeriesWithTimePeriods(key, true, false);
                    dataset.addPeriodSeries(series);
                }


                // Get the X-axis value as a calendar in the chart's time zone
                Calendar cal = null;
                try
                {
                    cal = aView.getCalendar(i, timeZone, period);
                }
                catch (InvalidDateColumnException ex)
                {
                    throw new ChartException("Could not parse time period in report data: " + ex.getMessage(), ex);
                }
                // Despite its name, this holds the time period, the x position of the point, built
                // from the row's calendar in the chart's time zone and locale.
                RegularTimePeriod y = RegularTimePeriod.createInstance(periodClass, cal.getTime(), timeZone, locale);

                // Add the value for this row
                double stat_min = ReportValueFormatter.parseNumberOrZero(rowData.get(statMinIdx));        
                double stat_max = ReportValueFormatter.parseNumberOrZero(rowData.get(statMaxIdx));                
                series.addPeriod(y, ReportValueFormatter.parseNumberOrZero(rowData.get(statAveIdx)), stat_min, stat_max);

                Tally tally = aView.getTally(s, rowData);
                // The reference encodes the row index i so a point can be traced back to its table
                // row; it is stored against the series key and period.
                String tableRowRef = QueryResultSet.createRowReference(i);
                dataset.addReference(series.getKey(), y, tableRowRef, tally);
            }
        }
        
        return dataset;
    }


    @Override
    protected XYDataset createDataset(ReportDataView aView)
    {
        return createReferenceDataset(aView);
    }
     
}
