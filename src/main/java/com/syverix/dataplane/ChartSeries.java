/*
 * Holds one chart series: the names it groups, a display label, a key, and the sort key, value and
 * weight that SortableItem ordering reads. Every constructor ends in the full one, which stores
 * the fields and then applies an optional customizer. The customizer can replace the label, key
 * and sort key with one HTML-encoded name, and it can override the sort weight. equals and
 * hashCode cover every field except builtIn. Natural ordering goes through
 * SeriesComparator.DEFAULT.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ChartSeriesCustomizer;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class ChartSeries implements SortableItem,Comparable
{
    /**
     * Shared instance from the no-argument constructor. It has an empty names array, so hasNames()
     * returns false, and it is marked built in.
     */
    public static final ChartSeries EMPTY = new ChartSeries();
    private String[] names;
    private String label;
    private String key;
    private String sortKey;
    private double sortValue;
    private long sortWeight;
    private String description;
    private boolean builtIn;

    public ChartSeries()
    {
        // Defaults are blank label, key and description, sort key "0", zero sort value and weight,
        // no customizer, and builtIn true.
        this(new String[0], "", "", "0", 0.0, 0L, "", null, true);
    }

    public ChartSeries(String name, String key, ChartViewCustomizerImpl chartViewCustomizer)
    {
        // The single name serves as the only name, the label and the sort key. The description is
        // null, and the customizer may still rename the series.
        this(new String[] { name }, name, key, name, 0.0, 0L, null, chartViewCustomizer, false);
    }

    public ChartSeries(String[] names, String label, String key, String sortKey, String description)
    {
        this(names, label, key, sortKey, 0.0, 0L, description);
    }

    public ChartSeries(String[] names, String label, String key, String sortKey, double sortValue, long sortWeight, String description)
    {
        this(names, label, key, sortKey, sortValue, sortWeight, description, null, false);
    }

    public ChartSeries(String[] names, String label, String key, String sortKey, double sortValue, long sortWeight, String description, ChartViewCustomizerImpl chartViewCustomizer, boolean builtIn)
    {
        this.names = names;
        this.label = label;
        this.key = key;
        this.sortKey = sortKey;
        this.sortValue = sortValue;
        this.sortWeight = sortWeight;
        this.description = description;
        this.builtIn = builtIn;
        // The customizer runs last and receives this fully populated object, so its name and
        // weight override the values passed in.
        applyCustomizer(chartViewCustomizer);
    }

    public boolean hasNames()
    {
        // Returns false both for a null array and for an empty one such as EMPTY's.
        return names != null && names.length > 0;
    }

    public String[] getNames()
    {
        return names;
    }

    public String getLabel()
    {
        return label;
    }

    public String getKey()
    {
        return key;
    }

    public void setLabel(String s)
    {
        label = s;
    }

    public void setKey(String s)
    {
        key = s;
    }

    public void setSortKey(String s)
    {
        sortKey = s;
    }

    @Override
    public String getSortKey()
    {
        return sortKey;
    }

    @Override
    public double getSortValue()
    {
        return sortValue;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public long getSortWeight()
    {
        return sortWeight;
    }

    public void setSortWeight(long l)
    {
        sortWeight = l;
    }

    public boolean isBuiltIn()
    {
        return builtIn;
    }

    private void applyCustomizer(ChartViewCustomizerImpl chartViewCustomizer)
    {
        if (chartViewCustomizer == null)
        {
            return;
        }
        ChartSeriesCustomizer seriesCustomizer = chartViewCustomizer.buildSeriesCustomizer(this);
        // A blank name (null, empty or whitespace) leaves label, key and sort key unchanged.
        // Otherwise all three get the same encoded text; for example, "A&B" becomes "A&amp;B" in
        // each.
        if (StringUtils.isNotBlank(seriesCustomizer.getName()))
        {
            String encodedName = TextUtils.htmlEncode(seriesCustomizer.getName());
            setSortKey(encodedName);
            setLabel(encodedName);
            setKey(encodedName);
        }
        if (seriesCustomizer.getSortWeight() != null)
        {
            // Only a non-null weight overrides the constructor's value. It is narrowed through
            // intValue() before being stored as a long.
            setSortWeight(seriesCustomizer.getSortWeight().intValue());
        }
    }

    /**
     * @deprecated Use {@link SeriesComparator} instead.
     */
    @Deprecated
    public int compareWith(ChartSeries series)
    {
        // DEFAULT compares the series as sortable items in the default locale, ascending, and
        // falls back to the name arrays only on a tie.
        return SeriesComparator.DEFAULT.compareSeries(this, series);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        ChartSeries chartSeries = (ChartSeries) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with the doubleToLongBits hash below.
        if (Double.compare(chartSeries.sortValue, sortValue) != 0)
        {
            return false;
        }
        if (sortWeight != chartSeries.sortWeight)
        {
            return false;
        }
        if (key != null ? !key.equals(chartSeries.key) : chartSeries.key != null)
        {
            return false;
        }
        if (description != null ? !description.equals(chartSeries.description) : chartSeries.description != null)
        {
            return false;
        }
        if (!Arrays.equals(names, chartSeries.names))
        {
            return false;
        }
        if (sortKey != null ? !sortKey.equals(chartSeries.sortKey) : chartSeries.sortKey != null)
        {
            return false;
        }
        if (label != null ? !label.equals(chartSeries.label) : chartSeries.label != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // The fields hashed here are the same seven that equals compares. builtIn is left out of
        // both, so a built-in and a custom series with identical data are equal.
        int result = names != null ? Arrays.hashCode(names) : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (sortKey != null ? sortKey.hashCode() : 0);
        long i = Double.doubleToLongBits(sortValue);
        // Folds the 64-bit bit pattern into 32 bits by XOR-ing its high half into its low half.
        result = 31 * result + (int) (i ^ (i >>> 32));
        result = 31 * result + (int) (sortWeight ^ (sortWeight >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    @Override
    @Deprecated
    public int compareTo(Object obj)
    {
        // Throws ClassCastException when obj is not a ChartSeries.
        ChartSeries series = (ChartSeries)obj;
        return compareWith(series);
    }

}
