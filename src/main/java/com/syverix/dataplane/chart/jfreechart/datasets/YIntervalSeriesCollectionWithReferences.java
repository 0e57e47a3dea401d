package com.syverix.dataplane.chart.jfreechart.datasets;

import com.syverix.dataplane.Tally;
import com.syverix.dataplane.chart.jfreechart.YIntervalSeriesWithTimePeriods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.xy.YIntervalSeriesCollection;

/**
 * A collection of y-interval time period series that keeps, for each series and
 * period, the drilldown references and the issue tally behind the item.
 */
public class YIntervalSeriesCollectionWithReferences extends YIntervalSeriesCollection {

    private static final long serialVersionUID = 39018273645123L;

    private TimePeriodAnchor xPosition = TimePeriodAnchor.MIDDLE;

    private Map<Comparable, Map<TimePeriod, List<String>>> references = new HashMap<Comparable, Map<TimePeriod, List<String>>>();

    private Map<Comparable, Map<TimePeriod, Tally>> tallies = new HashMap<Comparable, Map<TimePeriod, Tally>>();

    public YIntervalSeriesCollectionWithReferences() {
        super();
    }

    public TimePeriodAnchor getXPosition() {
        return xPosition;
    }

    /**
     * Sets where in its period each item of the series added afterwards is placed.
     *
     * @param xPosition the anchor
     */
    public void setXPosition(TimePeriodAnchor xPosition) {
        this.xPosition = xPosition;
    }

    /**
     * Adds a series, placing its items at this collection's period anchor.
     *
     * @param series the series
     */
    public void addPeriodSeries(YIntervalSeriesWithTimePeriods series) {
        series.setXPosition(xPosition);
        addSeries(series);
    }

    /**
     * Records a drilldown reference and the tally of an item; both add to what the item already has.
     *
     * @param seriesKey the series key
     * @param period the item's period
     * @param reference the drilldown reference (may be null)
     * @param tally the tally (may be null)
     */
    public void addReference(Comparable seriesKey, TimePeriod period, String reference, Tally tally) {
        if (reference != null) {
            Map<TimePeriod, List<String>> seriesReferences = references.get(seriesKey);
            if (seriesReferences == null) {
                seriesReferences = new HashMap<TimePeriod, List<String>>();
                references.put(seriesKey, seriesReferences);
            }
            List<String> refs = seriesReferences.get(period);
            if (refs == null) {
                refs = new ArrayList<String>();
                seriesReferences.put(period, refs);
            }
            refs.add(reference);
        }
        if (tally != null) {
            Map<TimePeriod, Tally> seriesTallies = tallies.get(seriesKey);
            if (seriesTallies == null) {
                seriesTallies = new HashMap<TimePeriod, Tally>();
                tallies.put(seriesKey, seriesTallies);
            }
            Tally total = seriesTallies.get(period);
            if (total == null) {
                total = Tally.zero();
                seriesTallies.put(period, total);
            }
            total.add(tally);
        }
    }

    /**
     * @return the drilldown references of an item, or null if it has none
     */
    public List<String> getReferences(Comparable seriesKey, TimePeriod period) {
        Map<TimePeriod, List<String>> seriesReferences = references.get(seriesKey);
        return seriesReferences != null ? seriesReferences.get(period) : null;
    }

    /**
     * @return the tally of an item, or null if it has none
     */
    public Tally getTally(Comparable seriesKey, TimePeriod period) {
        Map<TimePeriod, Tally> seriesTallies = tallies.get(seriesKey);
        return seriesTallies != null ? seriesTallies.get(period) : null;
    }
}
