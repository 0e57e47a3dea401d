/*
 * Holds the settings for one chart render: whether section labels are shown, the view format, and
 * a ChartLabelFormatter whose number and date formats it forwards. PieChart builds one in render
 * and hands it to its styling methods.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.data.view.DataViewFormat;

import java.text.DateFormat;
import java.text.NumberFormat;

public class ChartFormats
{
    private boolean labelsEnabled;
    private DataViewFormat viewFormat;
    private ChartLabelFormatter formatter;


    public ChartFormats(boolean aLabelsEnabled, DataViewFormat aViewFormat, ChartLabelFormatter aFormatter)
    {
        labelsEnabled = aLabelsEnabled;
        viewFormat = aViewFormat;
        formatter = aFormatter;
    }


    public boolean isLabelled()
    {
        return labelsEnabled;
    }


    public DataViewFormat getViewFormat()
    {
        return viewFormat;
    }


    public ChartLabelFormatter getChartOptions()
    {
        return formatter;
    }


    /**
     * Delegates to the formatter, so a null formatter makes this and the date accessor throw
     * NullPointerException.
     */
    public NumberFormat getNumberFormat()
    {
        return formatter.getNumberFormat();
    }


    public DateFormat getDateFormat()
    {
        return formatter.getDateFormat();
    }


    public boolean isDateOnly()
    {
        return formatter.isShowPercent();
    }

}
