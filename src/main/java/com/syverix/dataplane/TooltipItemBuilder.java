/*
 * Builds the tooltip data for one XY chart item: the series name, the item's start x formatted as
 * a date, y formatted as a number, y's share of the item's total across series, and a count from
 * the item's tally. The dataset must implement IntervalXYDataset to pass the cast. findReference
 * accepts only the two reference-carrying dataset types and throws IllegalArgumentException for
 * any other.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.jfreechart.YIntervalSeriesWithTimePeriods;
import com.syverix.dataplane.chart.jfreechart.datasets.TimeTableXYDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.datasets.YIntervalSeriesCollectionWithReferences;

import java.util.Date;

import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

public class TooltipItemBuilder {

	private ChartFormats config;

	public TooltipItemBuilder(ChartFormats config) {
		this.config = config;
	}

	public ChartFormats getConfig() {
		return config;
	}

	public TooltipItem buildEntry(XYDataset dataset, int series, int item) {
		IntervalXYDataset intervalXyDataset = (IntervalXYDataset) dataset;
		double percent = 0;
		String serieName = dataset.getSeriesKey(series).toString();
		double xValue = intervalXyDataset.getStartXValue(series, item);
		// The start x value is read as epoch milliseconds.
		String xString = config.getDateFormat().format(new Date((long) xValue));
		double yValue = dataset.getYValue(series, item);
		String yString = "null";
		// yString stays the literal "null" only when y is NaN and the raw y object is null; a NaN
		// that comes from a real value is still formatted.
		if (!(Double.isNaN(yValue) && dataset.getY(series, item) == null)) {
			yString = config.getNumberFormat().format(yValue);
			// The share is computed only when the date-only flag is set. It divides y by the sum
			// of all series' non-NaN y values at the same item index: 2, 3 and 5 give a total of
			// 10 and 0.2 for the first. A zero total gives infinity or NaN.
			if (config.isDateOnly()) {
				int seriesCount = dataset.getSeriesCount();
				//find the total and calculate percent
				double total = 0;
				for (int tseries = 0; tseries < seriesCount; tseries++) {
					double tvalue = dataset.getYValue(tseries, item);
					if (!Double.isNaN(tvalue)) {
						total += tvalue;
					}
				}
				percent = yValue / total;
			}
		}
		//need to load this up to determine the count;
		Tally val = findReference(dataset, series, item);
		// With no tally for the item, the count stays 0.
		long value = 0;
		if (val != null) {
			value = val.getValue();
		}
		return new TooltipItem(series, xString, serieName, yString, percent, value);
	}

	private Tally findReference(XYDataset dataset, int series, int item) {
		if (dataset instanceof TimeTableXYDatasetWithReferences) {
			TimeTableXYDatasetWithReferences xyDataset = (TimeTableXYDatasetWithReferences) dataset;
			Comparable seriesKey = dataset.getSeriesKey(series);
			Comparable rowKey = xyDataset.getValues().getRowKey(item);
			return xyDataset.getTally(rowKey, seriesKey);
		} else if (dataset instanceof YIntervalSeriesCollectionWithReferences) {
			YIntervalSeriesCollectionWithReferences xyDataset = (YIntervalSeriesCollectionWithReferences) dataset;
			YIntervalSeriesWithTimePeriods ser = (YIntervalSeriesWithTimePeriods) xyDataset.getSeries(series);
			return xyDataset.getTally(ser.getKey(), ser.getTimePeriod(item));
		} else {
			throw new IllegalArgumentException("dataset was not of a recognized type");
		}

	}

}
