package com.syverix.dataplane;

import org.apache.commons.lang.StringUtils;

/**
 * The texts and numbers of one chart item (a bar, point or pie section) that
 * {@link ChartLabelFormatter} turns into its tooltip or label.
 */
public class TooltipItem
{
    private int index;
    private String category;
    private String series;
    private String valueText;
    private double percent;
    private long count;

    public TooltipItem(int index, String category, String series, String valueText, double percent, long count)
    {
        this.index = index;
        this.category = category;
        this.series = series;
        this.valueText = valueText;
        this.percent = percent;
        this.count = count;
    }

    /**
     * @return the index of the item's series, which selects the series' column binding
     */
    public int getIndex()
    {
        return index;
    }

    public String getCategory()
    {
        return category;
    }

    public String getSeries()
    {
        return series;
    }

    public String getValueText()
    {
        return valueText;
    }

    public double getPercent()
    {
        return percent;
    }

    public long getCount()
    {
        return count;
    }

    /**
     * @return true if the item belongs to a named series, so the series name is shown
     */
    public boolean isSeries()
    {
        return StringUtils.isNotEmpty(series);
    }
}
