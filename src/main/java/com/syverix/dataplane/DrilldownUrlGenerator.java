/*
 * Turns a chart item into a drilldown link for category, pie and XY charts: it looks up the item's
 * references in the dataset and passes them to buildUrl. Unrecognised XY and pie datasets get an
 * IllegalArgumentException, while a category dataset of the wrong type fails on the cast. One
 * reference is returned as it is, several become a new mapping created by the result set, and none
 * gives null.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.jfreechart.YIntervalSeriesWithTimePeriods;
import com.syverix.dataplane.chart.jfreechart.datasets.CategoryDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.datasets.TimeTableXYDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.datasets.YIntervalSeriesCollectionWithReferences;

import java.util.List;

import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

public class DrilldownUrlGenerator implements CategoryURLGenerator, PieURLGenerator, XYURLGenerator {

	private ReportRenderState context;

	public DrilldownUrlGenerator(ReportRenderState context) {
		this.context = context;
	}

	@Override
	public String generateURL(final XYDataset dataset, final int series, final int item) {
		// For time-table datasets, the item index is turned into a row key through the underlying
		// values table, and references are looked up by row key and series key.
		if (dataset instanceof TimeTableXYDatasetWithReferences) {
			TimeTableXYDatasetWithReferences xyDataset = (TimeTableXYDatasetWithReferences) dataset;
			Comparable seriesKey = dataset.getSeriesKey(series);
			Comparable rowKey = xyDataset.getValues().getRowKey(item);
			return buildUrl(xyDataset.getReferences(rowKey, seriesKey));
		} else if (dataset instanceof YIntervalSeriesCollectionWithReferences) {
			YIntervalSeriesCollectionWithReferences xyDataset = (YIntervalSeriesCollectionWithReferences) dataset;
			// Interval series look up references by series key and the time period at the item
			// index instead.
			YIntervalSeriesWithTimePeriods ser = (YIntervalSeriesWithTimePeriods) xyDataset.getSeries(series);
			return buildUrl(xyDataset.getReferences(ser.getKey(), ser.getTimePeriod(item)));
		} else {
			throw new IllegalArgumentException("dataset was not of a recognized type");
		}
	}

	@Override
	public String generateURL(final CategoryDataset dataset, final int series, final int item) {
		CategoryDatasetWithReferences efDataset = (CategoryDatasetWithReferences) dataset;
		return buildUrl(efDataset.getReferences(efDataset.getRowKey(series), efDataset.getColumnKey(item)));
	}

	@Override
	public String generateURL(final PieDataset dataset, final Comparable key, final int pieIndex) {
		if (dataset instanceof ItemLookup) {
			ItemLookup itemLookup = (ItemLookup) dataset;
			return buildUrl(itemLookup.getLabels(key));
		} else {
			throw new IllegalArgumentException("dataset was not of a recognized type");
		}
	}

	/**
	 * Null or empty references give a null URL for the item. Only when there are two or more
	 * references is a new drilldown mapping created on the result set.
	 */
	private String buildUrl(List<String> refs) {
		if (refs == null || refs.size() == 0) return null;

		if (refs.size() == 1) {
			return refs.get(0);
		} else {
			return context.getResultSet().createNewDrilldownMappingOfReferences(refs);
		}
	}

}
