/*
 * Orders ChartSeries using a LocalizedComparator built for the given locale and direction. It
 * compares the series as sortable items first and falls back to their name arrays only on a tie.
 * DEFAULT uses the JVM default locale as it was when the class was loaded, in ascending order.
 */
package com.syverix.dataplane;

import java.util.Comparator;
import java.util.Locale;

public class SeriesComparator implements Comparator
{
    public static final SeriesComparator DEFAULT = new SeriesComparator(Locale.getDefault(), true);

    private LocalizedComparator collator;

    public SeriesComparator(final Locale locale, boolean ascending)
    {
        collator = new LocalizedComparator(locale, ascending);
    }

    public int compareSeries(ChartSeries series1, ChartSeries series2)
    {
        int res;
        res = collator.compareItems(series1, series2);
        if (res != 0)
        {
            return res;
        }
        res = collator.compareArrays(series1.getNames(), series2.getNames());
        return res;
    }

    @Override
    public int compare(final Object o1, final Object o2)
    {
        // Throws ClassCastException when either argument is not a ChartSeries.
        return compareSeries((ChartSeries)o1, (ChartSeries)o2);
    }
}
