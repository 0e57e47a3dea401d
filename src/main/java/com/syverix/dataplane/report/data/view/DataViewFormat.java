package com.syverix.dataplane.report.data.view;

import com.syverix.dataplane.util.AppUtil;

/**
 * Format of a data view. A view's format affects the way in which it is rendered in a report.
 *
 */
public enum DataViewFormat {
	
	/**
     * Indicates default settings
	 */
	UNDEFINED("undefined"),
	
	/**
	 * A dummy format indicating that the rendering format will be chosen based on the format of the other data views 
	 * on which this data view depends (i.e. its peer view). 
	 */
	PEER_DEPENDENT("peerDependent"),
	
	/**
	 * Display data as a table
	 */
	TABLE("table"),
	
	/**
	 * Display data as an HTML table
	 */
	HTML_TABLE("htmlTable"),
	
	/**
	 * Horizontal bar chart
	 */
	BAR_CHART("barChart", Prop.CHART, Prop.ASPECT_RATIO_ADJUSTABLE, Prop.PERMITS_VARIABLE_VERTICAL_HEIGHT),

	/**
	 * Vertical bar chart
	 */
	VERTICAL_BAR_CHART("verticalBarChart", Prop.ROTATED_CHART),

	/**
	 * Horizontal bar chart whose bars each have their own color rather than being stacked.
	 * This chart does not show a primary grouping.
	 */
	NON_STACKED_BAR_CHART("nonStackedBarChart", Prop.CHART, Prop.ASPECT_RATIO_ADJUSTABLE, Prop.NO_PRIMARY_GROUPING, 
			Prop.PERMITS_VARIABLE_VERTICAL_HEIGHT),

	/**
	 * Vertical bar chart whose bars each have their own color rather than being stacked.
	 * This chart does not show a primary grouping.
	 */
	VERTICAL_NON_STACKED_BAR_CHART("verticalNonStackedBarChart", Prop.ROTATED_CHART, Prop.NO_PRIMARY_GROUPING),

	/**
	 * Relative horizontal bar chart (in percent)
	 */
	RELATIVE_BAR_CHART("relativeBarChart", Prop.PERCENT_CHART, Prop.ASPECT_RATIO_ADJUSTABLE, Prop.PERMITS_VARIABLE_VERTICAL_HEIGHT),

	/**
	 * Relative vertical bar chart (in percent)
	 */
	VERTICAL_RELATIVE_BAR_CHART("verticalRelativeBarChart", Prop.ROTATED_PERCENT_CHART),

	/**
	 * Pie chart
	 */
	PIE_CHART("pieChart", Prop.CHART, Prop.NO_PRIMARY_GROUPING),
	
	/**
	 * Multiple pie charts
	 */
	MULTI_PIE_CHART("multiPieChart", Prop.CHART, Prop.ASPECT_RATIO_ADJUSTABLE, Prop.PERMITS_VARIABLE_VERTICAL_HEIGHT),
	
	/**
	 * Historical column chart
	 */
	COLUMN_CHART("columnChart", Prop.HISTORICAL_CHART),
	
	/**
	 * Historical column chart whose columns each have their own color rather than being stacked.
	 * This chart does not show a primary grouping.
	 */
	NON_STACKED_COLUMN_CHART("nonStackedColumnChart", Prop.HISTORICAL_CHART, Prop.NO_PRIMARY_GROUPING),
	
	/**
	 * Relative historical column chart (in percent)
	 */
	RELATIVE_COLUMN_CHART("relativeColumnChart", Prop.PERCENT_HISTORICAL_CHART),

	/**
	 * Historical line chart
	 */
	LINE_CHART("lineChart", Prop.HISTORICAL_CHART, Prop.NO_PRIMARY_GROUPING),
	
	/**
	 * Historical stacked area chart
	 */
	AREA_CHART("areaChart", Prop.HISTORICAL_CHART),

	/**
	 * Historical chart showing the minimum/maximum values
	 */
	MAX_MIN_CHART("maxMinChart", Prop.HISTORICAL_CHART, Prop.NO_PRIMARY_GROUPING),

	/**
	 * Historical chart showing the difference between two lines
	 */
	LINE_DIFFERENCE_CHART("lineDifferenceChart", Prop.HISTORICAL_CHART, Prop.NO_PRIMARY_GROUPING);
	
	/**
	 * Used to define properties of a specific data view format
	 *
	 */
	public enum Prop {
		
		/**
		 * A chart
		 */
		CHART,
		
		/**
		 * A chart that is rendered rotated, e.g. a vertical bar chart (implies <b><code>CHART</code></b>)
		 */
		ROTATED_CHART,
		
		/**
		 * A percent chart (implies <b><code>CHART</code></b>)
		 */
		PERCENT_CHART,
		
		/**
		 * A rotated percent chart (implies <b><code>CHART</code></b>, <b><code>ROTATED_CHART</code></b> and
		 * <b><code>PERCENT_CHART</code></b>)
		 */
		ROTATED_PERCENT_CHART,
		
		/**
		 * A time-based historical chart (implies <b><code>CHART</code></b>)
		 */
		HISTORICAL_CHART,

		/**
		 * A percent historical chart (implies <b><code>CHART</code></b>, <b><code>HISTORICAL_CHART</code></b> and
		 * <b><code>PERCENT_CHART</code></b>)
		 */
		PERCENT_HISTORICAL_CHART,
		
		/**
		 * A chart format whose aspect ratio may be adjusted
		 */
		ASPECT_RATIO_ADJUSTABLE,
		
		/**
		 * A format which does not support a primary grouping, e.g. a <b><code>PIE_CHART</code></b>
		 */
		NO_PRIMARY_GROUPING,

		/**
		 * Can have a variable height, e.g. a bar chart whose height varies with the number of bars.
		 */
		PERMITS_VARIABLE_VERTICAL_HEIGHT;
		
		/**
		 * @return copy of the enum values
		 */
		public static Prop[] copyValues() {
			// values() already gives a fresh array on each call, and the clone is a second copy;
			// callers may change the returned array without affecting Prop.
			return values().clone();
		}
		
	};
	
	/** 
	 * The key used in {@link DataViewFormat#valueOfKey(String)}
	 */
	private String key;
	
	/**
	 * Whether this format is a chart
	 */
    private boolean isChart;
    
    /**
	 * A time-based historical chart
     */
    private boolean isHistoricalChart;
    
    /**
	 * A percent chart, aka a relative chart
     */
    private boolean isPercentChart;
    
    /**
	 * A chart that is rendered rotated, e.g. a vertical bar chart
     */
    private boolean isRotatedChart;
    
    /**
	 * A chart format whose aspect ratio may be adjusted
     */
    private boolean aspectRatioAdjustable;
    
    /**
	 * A format which does not support a primary grouping, e.g. a <b><code>PIE_CHART</code></b>
     */
    private boolean hasNoPrimaryGrouping;
    
    /**
	 * Allows some charts to have a variable height
     */
	private boolean permitsVariableVerticalHeight;
    
    
    /**
     * Used for formats who only have a {@link #key} and do not use {@link Prop}.
     * 
     * @param key The format's key
     */
    private DataViewFormat(String key) {
		// This constructor sets no flags, so UNDEFINED, PEER_DEPENDENT, TABLE and HTML_TABLE are
		// not charts and report that they display a primary grouping. A call with only a key
		// always binds here rather than to the varargs constructor.
		this.key = key;
	};
	
	/**
	 * For formats which use {@link Prop}s
	 * @param key The format's key
	 * @param properties The format's properties
	 */
	private DataViewFormat(String key, Prop... properties) {
		// Flags are only ever set to true, so the order of properties and any duplicates make no
		// difference. A combined Prop sets every flag it implies; for example
		// ROTATED_PERCENT_CHART sets isChart, isRotatedChart and isPercentChart. No Prop sets
		// aspectRatioAdjustable implicitly, so rotated and historical charts keep their aspect
		// ratio unless ASPECT_RATIO_ADJUSTABLE is passed.
		this(key);
		for (Prop prop : properties) {
			switch (prop) {
				case CHART:
					this.isChart = true;
					break;
				case ROTATED_CHART:
					this.isChart = true;
					this.isRotatedChart = true;
					break;
				case PERCENT_CHART:
					this.isChart = true;
					this.isPercentChart = true;
					break;
				case ROTATED_PERCENT_CHART:
					this.isChart = true;
					this.isRotatedChart = true;
					this.isPercentChart = true;
					break;
				case HISTORICAL_CHART:
					this.isChart = true;
					this.isHistoricalChart = true;
					break;
				case PERCENT_HISTORICAL_CHART:
					this.isChart = true;
					this.isPercentChart = true;
					this.isHistoricalChart = true;
					break;
				case ASPECT_RATIO_ADJUSTABLE:
					this.aspectRatioAdjustable = true;
					break;
				case NO_PRIMARY_GROUPING:
					this.hasNoPrimaryGrouping = true;
					break;
				case PERMITS_VARIABLE_VERTICAL_HEIGHT:
					this.permitsVariableVerticalHeight = true;
					break;
				default:
					// If we add a new value to enum Prop, we must create a case for it above
					AppUtil.invalidArgument("Unknown DataViewFormat property: " + prop);
			}
		}
	}

	/**
	 * This is the string matched by valueOfKey, e.g. "barChart" for BAR_CHART.
	 */
	public String getKey() {
		return key;
	}
	
    /**
	 * A format which does not support a primary grouping, e.g. a <b><code>PIE_CHART</code></b>
     */
    public boolean hasNoPrimaryGrouping() {
    	return hasNoPrimaryGrouping;
    }
    
    /**
	 * A format which displays primary grouping (i.e. not
	 * <b><code>NO_PRIMARY_GROUPING</code></b>), e.g. a stacked bar
     * chart
     */
    public boolean displaysPrimaryGrouping() {
    	// This is also true for every non-chart format, since those never set
    	// hasNoPrimaryGrouping.
    	return !hasNoPrimaryGrouping();
    }

	/**
	 * Whether this format is a chart
	 */
    public boolean isChart() {
        return isChart;
    }
    
	/**
	 * A time-based historical chart
	 */
    public boolean isHistoricalChart() {
        return isHistoricalChart;
    }
   
	/**
	 * A percent chart, aka a relative chart
     */
    public boolean isPercentChart() {
        return isPercentChart;
    }
    
	/**
	 * A chart that is rendered rotated, e.g. a vertical bar chart
     */
    public boolean isRotatedChart() {
        return isRotatedChart;
    }
    
	/**
	 * Can have a variable height, e.g. a bar chart whose height varies with the number of bars.
     */
    public boolean permitsVariableVerticalHeight() {
        return permitsVariableVerticalHeight;
    }
    
	/**
	 * A chart format whose aspect ratio may be adjusted
     */
    public boolean aspectRatioAdjustable() {
        return aspectRatioAdjustable;
    }

	/**
	 * A chart format that must maintain its aspect ratio (opposite of <b><code>aspectRatioAdjustable()</code></b>)
     */
    public boolean maintainAspectRatio() {
        // This is also true for non-chart formats, because only ASPECT_RATIO_ADJUSTABLE sets the
        // flag.
        return !aspectRatioAdjustable();
    }

	/**
	 * Not all charts can have line annotations, e.g. pie charts
     */
    public boolean supportsLineAnnotations() {
    	// Keys are unique, so comparing keys excludes exactly PIE_CHART and MULTI_PIE_CHART. For
    	// example, VERTICAL_BAR_CHART gives true and TABLE gives false because it is not a chart.
    	return isChart() && !key.equals(PIE_CHART.getKey()) && !key.equals(MULTI_PIE_CHART.getKey());
    }

	/**
	 * Only historical charts can have box/range annotations
     */
    public boolean supportsBoxAnnotations() {
    	// Only the formats built with HISTORICAL_CHART or PERCENT_HISTORICAL_CHART qualify, i.e.
    	// the column, area, line, max/min and line difference charts.
    	return isHistoricalChart();
    }

	/**
	 * Looks up a format by its key
	 */
    public static DataViewFormat valueOfKey(String key) {
		// This is a linear scan with an exact, case-sensitive match. A null key matches nothing
		// and is reported as unknown. null is returned only if AppUtil.invalidArgument returns
		// without throwing.
		for (DataViewFormat format : DataViewFormat.values()) {
			if (format.getKey().equals(key)) {
				return format;
			}
		}
		AppUtil.invalidArgument("Unknown DataViewFormat key: " + key);
		return null;
	}
	
}
