/*
 * Draws the inherited historical time chart but places the date axis tick marks in the middle of
 * each time period rather than at JFreeChart's default start position; only chart initialisation
 * changes.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;

import java.util.List;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.data.xy.XYDataset;

public class CenteredTickTimeChart
    extends ReportHistoricalChart
{
    public CenteredTickTimeChart(ItemList aList, DataViewFormat aFormat, QueryTimePeriod aPeriod, String aTitle, String aXLabel, String aYLabel,
                                                                 List<ChartElement> reportElems, int aWidth, int aHeight, ReportFormat aFormat2, ReportRenderState aContext)
    {
        super(aList, aFormat, aPeriod, aTitle, aXLabel, aYLabel, reportElems, aWidth, aHeight, aFormat2, aContext);
    }


    @Override
    protected void initChart(XYDataset aDataset, ChartFormats aOptions)
    {
        super.initChart(aDataset, aOptions);

        // super.initChart must run first because it builds the plot read here, and the cast throws
        // ClassCastException if the domain axis is not a DateAxis.
        DateAxis dateAxis = (DateAxis)getPlot().getDomainAxis();
        dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);                                             
    }
}
