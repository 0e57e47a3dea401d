package com.syverix.dataplane.chart.jfreechart;

import java.util.HashMap;
import java.util.Map;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.xy.YIntervalSeries;

/**
 * A y-interval series whose items are time periods: each item is placed at the
 * anchor (start, middle or end) of its period, and the period of an item can be
 * looked up again.
 */
public class YIntervalSeriesWithTimePeriods extends YIntervalSeries {

    private static final long serialVersionUID = 71203948571234L;

    private TimePeriodAnchor xPosition = TimePeriodAnchor.MIDDLE;

    private Map<Double, RegularTimePeriod> periods = new HashMap<Double, RegularTimePeriod>();

    public YIntervalSeriesWithTimePeriods(Comparable key, boolean autoSort, boolean allowDuplicateXValues) {
        super(key, autoSort, allowDuplicateXValues);
    }

    public TimePeriodAnchor getXPosition() {
        return xPosition;
    }

    /**
     * Sets where in its period an item is placed on the x axis; applies to items added afterwards.
     *
     * @param xPosition the anchor
     */
    public void setXPosition(TimePeriodAnchor xPosition) {
        this.xPosition = xPosition;
    }

    /**
     * Adds the mean, low and high values of a time period.
     *
     * @param period the period
     * @param y the mean value
     * @param yLow the low value
     * @param yHigh the high value
     */
    public void addPeriod(RegularTimePeriod period, double y, double yLow, double yHigh) {
        double x = getXValue(period);
        periods.put(x, period);
        add(x, y, yLow, yHigh);
    }

    /**
     * @param item the item index
     * @return the time period of the item
     */
    public RegularTimePeriod getTimePeriod(int item) {
        return periods.get(getX(item).doubleValue());
    }

    private double getXValue(RegularTimePeriod period) {
        if (xPosition == TimePeriodAnchor.START) {
            return period.getFirstMillisecond();
        } else if (xPosition == TimePeriodAnchor.END) {
            return period.getLastMillisecond();
        }
        return period.getMiddleMillisecond();
    }
}
