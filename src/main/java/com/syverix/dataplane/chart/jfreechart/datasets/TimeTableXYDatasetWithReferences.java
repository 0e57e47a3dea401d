package com.syverix.dataplane.chart.jfreechart.datasets;

import com.syverix.dataplane.SeriesComparator;
import com.syverix.dataplane.Tally;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.DefaultKeyedValues2D;
import org.jfree.data.DomainInfo;
import org.jfree.data.Range;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.TableXYDataset;

/**
 * A table of values by time period (rows) and series (columns) that keeps, for
 * each cell, the drilldown references and the issue tally behind it. Every
 * series has an item for every period; series are ordered by a
 * {@link SeriesComparator}.
 */
public class TimeTableXYDatasetWithReferences extends AbstractIntervalXYDataset
        implements IntervalXYDataset, DomainInfo, TableXYDataset {

    private static final long serialVersionUID = 52090871236541L;

    private DefaultKeyedValues2D values;

    private List<Comparable> seriesKeys;

    private SeriesComparator comparator;

    private Calendar workingCalendar;

    private TimePeriodAnchor xPosition;

    private Map<TimePeriod, Map<Comparable, List<String>>> references;

    private Map<TimePeriod, Map<Comparable, Tally>> tallies;

    public TimeTableXYDatasetWithReferences(TimeZone zone, Locale locale, SeriesComparator comparator) {
        this.values = new DefaultKeyedValues2D(true);
        this.seriesKeys = new ArrayList<Comparable>();
        this.comparator = comparator;
        this.workingCalendar = Calendar.getInstance(zone, locale);
        this.xPosition = TimePeriodAnchor.START;
        this.references = new HashMap<TimePeriod, Map<Comparable, List<String>>>();
        this.tallies = new HashMap<TimePeriod, Map<Comparable, Tally>>();
    }

    public TimePeriodAnchor getXPosition() {
        return xPosition;
    }

    public void setXPosition(TimePeriodAnchor xPosition) {
        this.xPosition = xPosition;
        fireDatasetChanged();
    }

    /**
     * @return the values, with the time periods as row keys and the series as column keys
     */
    public DefaultKeyedValues2D getValues() {
        return values;
    }

    /**
     * Sets the value and tally of a period in a series and adds the drilldown references to the ones it has.
     *
     * @param period the time period
     * @param value the value
     * @param seriesKey the series
     * @param drilldownReferences drilldown references of the rows behind the value
     * @param tally the tally of the value
     */
    public void add(TimePeriod period, double value, Comparable seriesKey, List<?> drilldownReferences, Tally tally) {
        if (period instanceof RegularTimePeriod) {
            ((RegularTimePeriod) period).peg(workingCalendar);
        }
        values.setValue(Double.valueOf(value), period, seriesKey);
        if (!seriesKeys.contains(seriesKey)) {
            insertSeriesKey(seriesKey);
        }

        Map<Comparable, List<String>> periodReferences = references.get(period);
        if (periodReferences == null) {
            periodReferences = new HashMap<Comparable, List<String>>();
            references.put(period, periodReferences);
        }
        List<String> refs = periodReferences.get(seriesKey);
        if (refs == null) {
            refs = new ArrayList<String>();
            periodReferences.put(seriesKey, refs);
        }
        if (drilldownReferences != null) {
            for (Object reference : drilldownReferences) {
                refs.add(String.valueOf(reference));
            }
        }

        Map<Comparable, Tally> periodTallies = tallies.get(period);
        if (periodTallies == null) {
            periodTallies = new HashMap<Comparable, Tally>();
            tallies.put(period, periodTallies);
        }
        periodTallies.put(seriesKey, tally);

        fireDatasetChanged();
    }

    private void insertSeriesKey(Comparable seriesKey) {
        int index = seriesKeys.size();
        if (comparator != null) {
            index = 0;
            while (index < seriesKeys.size() && comparator.compare(seriesKeys.get(index), seriesKey) <= 0) {
                index++;
            }
        }
        seriesKeys.add(index, seriesKey);
    }

    /**
     * Removes the value of a period in a series; a series or period left without values is removed.
     *
     * @param period the time period
     * @param seriesKey the series
     */
    public void remove(TimePeriod period, Comparable seriesKey) {
        values.removeValue(period, seriesKey);
        if (values.getColumnIndex(seriesKey) < 0) {
            seriesKeys.remove(seriesKey);
        }
        Map<Comparable, List<String>> periodReferences = references.get(period);
        if (periodReferences != null) {
            periodReferences.remove(seriesKey);
        }
        Map<Comparable, Tally> periodTallies = tallies.get(period);
        if (periodTallies != null) {
            periodTallies.remove(seriesKey);
        }
        fireDatasetChanged();
    }

    /**
     * Gives every series a zero value in the periods it has no value for.
     */
    public void zeroFillMissingValues() {
        for (int row = 0; row < values.getRowCount(); row++) {
            Comparable period = values.getRowKey(row);
            for (Comparable seriesKey : seriesKeys) {
                if (values.getValue(period, seriesKey) == null) {
                    values.setValue(Double.valueOf(0.0), period, seriesKey);
                }
            }
        }
        fireDatasetChanged();
    }

    /**
     * @return the drilldown references of a period in a series, or null if there are none
     */
    public List<String> getReferences(Comparable period, Comparable seriesKey) {
        Map<Comparable, List<String>> periodReferences = references.get(period);
        return periodReferences != null ? periodReferences.get(seriesKey) : null;
    }

    /**
     * @return the tally of a period in a series, or null if there is none
     */
    public Tally getTally(Comparable period, Comparable seriesKey) {
        Map<Comparable, Tally> periodTallies = tallies.get(period);
        return periodTallies != null ? periodTallies.get(seriesKey) : null;
    }

    /**
     * @param item the item (row) index
     * @return the time period of the item
     */
    public TimePeriod getTimePeriod(int item) {
        return (TimePeriod) values.getRowKey(item);
    }

    @Override
    public int getItemCount() {
        return values.getRowCount();
    }

    @Override
    public int getItemCount(int series) {
        return getItemCount();
    }

    @Override
    public int getSeriesCount() {
        return seriesKeys.size();
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return seriesKeys.get(series);
    }

    @Override
    public Number getX(int series, int item) {
        return Double.valueOf(getXValue(series, item));
    }

    @Override
    public double getXValue(int series, int item) {
        return getXValue(getTimePeriod(item));
    }

    @Override
    public Number getStartX(int series, int item) {
        return Double.valueOf(getStartXValue(series, item));
    }

    @Override
    public double getStartXValue(int series, int item) {
        return getTimePeriod(item).getStart().getTime();
    }

    @Override
    public Number getEndX(int series, int item) {
        return Double.valueOf(getEndXValue(series, item));
    }

    @Override
    public double getEndXValue(int series, int item) {
        return getTimePeriod(item).getEnd().getTime();
    }

    @Override
    public Number getY(int series, int item) {
        return values.getValue(values.getRowKey(item), seriesKeys.get(series));
    }

    @Override
    public Number getStartY(int series, int item) {
        return getY(series, item);
    }

    @Override
    public Number getEndY(int series, int item) {
        return getY(series, item);
    }

    private long getXValue(TimePeriod period) {
        long start = period.getStart().getTime();
        long end = period.getEnd().getTime();
        if (xPosition == TimePeriodAnchor.MIDDLE) {
            return start + (end - start) / 2L;
        } else if (xPosition == TimePeriodAnchor.END) {
            return end;
        }
        return start;
    }

    @Override
    public double getDomainLowerBound(boolean includeInterval) {
        Range range = getDomainBounds(includeInterval);
        return range != null ? range.getLowerBound() : Double.NaN;
    }

    @Override
    public double getDomainUpperBound(boolean includeInterval) {
        Range range = getDomainBounds(includeInterval);
        return range != null ? range.getUpperBound() : Double.NaN;
    }

    @Override
    public Range getDomainBounds(boolean includeInterval) {
        if (values.getRowCount() == 0) {
            return null;
        }
        TimePeriod first = getTimePeriod(0);
        TimePeriod last = getTimePeriod(values.getRowCount() - 1);
        if (includeInterval) {
            return new Range(first.getStart().getTime(), last.getEnd().getTime());
        }
        return new Range(getXValue(first), getXValue(last));
    }
}
