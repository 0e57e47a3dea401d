/*
 * Base for chart builders: it keeps the render context, the user locale, the target size and, once
 * built, the chart, and offers shared styling steps. The constructor reads everything it needs
 * from the render state at once. Subclasses supply render and getColumnIndexes, store their chart
 * with setChart and style it with applyTheme, applySeriesStyles and the axis helpers. applyTheme
 * picks a dark or a light theme from the report format and then restyles the plot according to its
 * concrete type.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartException;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.customizer.ChartAxisCustomizer;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumnSortOrder;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.chart.ui.RectangleInsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChartStyler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartStyler.class);

	/**
	 * Shared all-zero insets passed to setAxisOffset, so the axes sit flush against the plot area
	 * with no gap.
	 */
	protected static final RectangleInsets ZERO_INSETS = new RectangleInsets(0.0, 0.0, 0.0, 0.0);

	private JFreeChart chart;
	private int height;
	private int width;
	protected ReportRenderState context;
	protected Locale locale;
	private ChartUtil chartUtil;
	/**
	 * Read once at construction from the primary query config; subclasses read the field directly.
	 */
	protected boolean separateDrilldownRequired;

	/**
	 * Dereferences the context chain straight away, so the context must already expose a chart
	 * utility, a result set with a primary query result and config, and a user locale.
	 */
	public ChartStyler(final ReportRenderState context, final int width, final int height) {
		this.context = context;
		this.chartUtil = context.getChartUtil();
		this.separateDrilldownRequired = context.getResultSet().getPrimaryQueryResult().getQueryConfig().isSeparateDrilldownRequired();
		this.locale = context.getCurrentUserLocale();
		this.width = width;
		this.height = height;
	}

	public JFreeChart getChart() {
		return chart;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Dimension getSize() {
		return new Dimension(getWidth(), getHeight());
	}

	protected void setChart(JFreeChart chart) {
		this.chart = chart;
	}

	/**
	 * Only the wallboard gadget format gets the dark theme; every other format gets a light theme
	 * with a white background.
	 */
	protected void applyTheme(JFreeChart chart, ReportFormat rptType) {
		StandardChartTheme theme;
		Boolean darkChartTheme = rptType == ReportFormat.HTML_GADGET_WALLBOARD;
		if (darkChartTheme) {
			theme = (StandardChartTheme) StandardChartTheme.createDarknessTheme();
		} else {
			theme = new StandardChartTheme("JFree");
			chart.setBackgroundPaint(Color.white);
		}
		// Fonts are set on the theme before apply, so apply pushes these format-specific fonts
		// onto the chart's elements.
		theme.setExtraLargeFont(chartUtil.getDefaultExtraLargeFont(rptType, context));
		theme.setLargeFont(chartUtil.getDefaultLargeFont(rptType, context));
		theme.setRegularFont(chartUtil.getDefaultRegularFont(rptType, context));
		theme.setSmallFont(chartUtil.getDefaultSmallFont(rptType, context));
		theme.apply(chart);

		// Background is set again after theme.apply, because applying a theme replaces the chart
		// background with the theme's own paint.
		Color chartBgColor = darkChartTheme ? Color.BLACK : Color.white;
		chart.setBackgroundPaint(chartBgColor);

		chartUtil.setFontHinting(chart);

		TextTitle title = chart.getTitle();
		if (title != null) {
			title.setPaint(chartUtil.getDefaultTitleColor());
		}

		// Plot styling runs after the theme so that these paints and strokes take precedence over
		// the theme defaults. Only XY, category, single-pie and multiple-pie plots are handled;
		// any other plot type is passed to AppUtil.invalidArgument.
		Plot plot = chart.getPlot();
		if (plot instanceof XYPlot) {
			XYPlot xyPlot = (XYPlot) plot;
			xyPlot.setBackgroundPaint(chartBgColor);

			xyPlot.setRangeGridlinePaint(chartUtil.getDefaultRangeGridColor());
			xyPlot.setRangeGridlineStroke(chartUtil.getDefaultGridStroke());

			xyPlot.setDomainGridlinePaint(chartUtil.getDefaultDomainGridColor());
			xyPlot.setDomainGridlineStroke(chartUtil.getDefaultGridStroke());

			// The range axis is pinned to the top or left. REVERSE order draws the last series
			// first, so lower-indexed series end up painted on top.
			xyPlot.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);
			xyPlot.setAxisOffset(ZERO_INSETS);
			xyPlot.setSeriesRenderingOrder(SeriesRenderingOrder.REVERSE);
			// Axis colors change only for the dark theme; a light theme keeps the theme's own axis
			// colors.
			applyDarkAxisColors(xyPlot.getDomainAxis(), darkChartTheme);
			applyDarkAxisColors(xyPlot.getRangeAxis(), darkChartTheme);
		} else if (plot instanceof CategoryPlot) {
			CategoryPlot catPlot = (CategoryPlot) plot;

			catPlot.setBackgroundPaint(chartBgColor);

			catPlot.setRangeGridlinePaint(chartUtil.getDefaultRangeGridColor());
			catPlot.setRangeGridlineStroke(chartUtil.getDefaultGridStroke());

			catPlot.setDomainGridlinePaint(chartUtil.getDefaultDomainGridColor());
			catPlot.setDomainGridlineStroke(chartUtil.getDefaultGridStroke());
			catPlot.setAxisOffset(ZERO_INSETS);

			applyDarkAxisColors(catPlot.getDomainAxis(), darkChartTheme);
			applyDarkAxisColors(catPlot.getRangeAxis(), darkChartTheme);
		} else if (plot instanceof PiePlot) {
			((PiePlot) plot).setBackgroundPaint(chartBgColor);
		} else if (plot instanceof MultiplePiePlot) {
			((MultiplePiePlot) plot).setBackgroundPaint(chartBgColor);
		} else {
			AppUtil.invalidArgument("Unhandled Plot type: " + plot.getClass());
		}
	}

	/**
	 * Renderer slot i takes the colors for render index startingRenderIndex + size - 1 - i, so
	 * colors are assigned in reverse. For example, with startingRenderIndex 3 and three series,
	 * slots 0, 1 and 2 get color indexes 5, 4 and 3.
	 */
	protected void applySeriesStyles(final AbstractRenderer renderer, final int startingRenderIndex, List<ChartSeries> chartSeries, ReportFormat rptType, ReportRenderState context) {

		// determines color and paint randomization for series
		Random colorRnd = ChartUtil.createColorRandomizer();

		ChartViewCustomizerImpl customer = context.getRenderCustomizer().getChartViewCustomizer();

		int colorCnt = chartSeries.size();
		int seriesIndex = startingRenderIndex + colorCnt - 1;
		for (int i = 0; i < colorCnt; i++, seriesIndex--) {
			ColorPair colors = ChartUtil.getSeriesColors(chartSeries.get(i), seriesIndex, rptType, customer, colorRnd, context);
			// Line and fill both take the primary color; the secondary color is used only for the
			// outline.
			renderer.setSeriesPaint(i, colors.getPrimaryColor());
			renderer.setSeriesFillPaint(i, colors.getPrimaryColor());
			renderer.setSeriesStroke(i, ChartUtil.getDefaultLineStroke());
			renderer.setSeriesOutlinePaint(i, colors.getSecondaryColor());
			renderer.setSeriesOutlineStroke(i, ChartUtil.getDefaultOutlineStroke());
			renderer.setSeriesShape(i, ChartUtil.getDefaultShape());
		}
	}

	/**
	 * darkTheme is unboxed, so it must be non-null. The method does nothing when it is false.
	 */
	protected void applyDarkAxisColors(final Axis axis, final Boolean darkTheme) {
		if (darkTheme) {
			axis.setAxisLinePaint(Color.WHITE);
			axis.setTickMarkPaint(Color.WHITE);
			axis.setLabelPaint(Color.WHITE);
			axis.setTickLabelPaint(Color.WHITE);
		}
	}

	protected ChartUtil getChartUtil() {
		return chartUtil;
	}

	public abstract void render() throws ChartException, CanceledByUserException;

	public abstract List<Integer> getColumnIndexes();

	protected void configurePercentAxis(final NumberAxis axis) {
		configurePercentAxis(axis, axis.getLabel());
	}

	protected void configurePercentAxis(final NumberAxis axis, final String label) {
		axis.setLabel(label);
		// getPercentInstance uses the JVM default locale, not the locale field, and shows values
		// multiplied by 100, so 0.25 reads as 25%.
		axis.setNumberFormatOverride(NumberFormat.getPercentInstance());
		// Standard tick units replace any custom ones, so fractional steps are available for
		// values between 0 and 1. A zero upper margin ends the axis at the data maximum, with no
		// padding above it.
		axis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		axis.setUpperMargin(0);
	}

	/**
	 * Copies only paints and fonts; the range, label text and tick units of dest are left
	 * unchanged.
	 */
	protected void copyAxisStyle(final Axis source, final Axis dest) {
		dest.setAxisLinePaint(source.getAxisLinePaint());
		dest.setTickMarkPaint(source.getTickMarkPaint());
		dest.setLabelPaint(source.getLabelPaint());
		dest.setTickLabelPaint(source.getTickLabelPaint());
		dest.setLabelFont(source.getLabelFont());
		dest.setTickLabelFont(source.getTickLabelFont());
	}

	/**
	 * Creates the auto tick units.
	 *
	 * @return the tick units
	 */
	protected static TickUnitSource createTickUnits() {
		// Steps go 1, 2, 5 per decade up to 5e9, with 2 or 5 minor ticks so every minor tick lands
		// on a round value (a step of 5 with 5 minors gives 1). From 1e10 upward only 1 and 5
		// steps appear, each with 2 minors. From 1000 up, labels use locale grouping separators.
		// No unit is smaller than 1.
		TickUnits units = new TickUnits();
		DecimalFormat df0 = new DecimalFormat("0");
		DecimalFormat df1 = new DecimalFormat("#,##0");
		units.add(new NumberTickUnit(1, df0, 2)); // 1, 0.5
		units.add(new NumberTickUnit(2, df0, 2)); // 2, 1
		units.add(new NumberTickUnit(5, df0, 5)); // 5, 1
		units.add(new NumberTickUnit(10, df0, 2)); // 10, 5
		units.add(new NumberTickUnit(20, df0, 2)); // 20, 10
		units.add(new NumberTickUnit(50, df0, 5)); // 50, 10
		units.add(new NumberTickUnit(100, df0, 2)); // 100, 50
		units.add(new NumberTickUnit(200, df0, 2)); // 200, 100
		units.add(new NumberTickUnit(500, df0, 5)); // 500, 100
		units.add(new NumberTickUnit(1000, df1, 2)); // 1000, 500
		units.add(new NumberTickUnit(2000, df1, 2)); // 2000, 1000
		units.add(new NumberTickUnit(5000, df1, 5)); // 5000, 1000
		units.add(new NumberTickUnit(10000, df1, 2)); // 10000, 5000
		units.add(new NumberTickUnit(20000, df1, 2)); // 20000, 10000
		units.add(new NumberTickUnit(50000, df1, 5)); // 50000, 10000
		units.add(new NumberTickUnit(100000, df1, 2)); // 100000, 50000
		units.add(new NumberTickUnit(200000, df1, 2)); // 200000, 100000
		units.add(new NumberTickUnit(500000, df1, 5)); // 500000, 100000
		units.add(new NumberTickUnit(1000000, df1, 2)); // 1000000, 500000
		units.add(new NumberTickUnit(2000000, df1, 2)); // 2000000, 1000000
		units.add(new NumberTickUnit(5000000, df1, 5)); // 5000000, 1000000
		units.add(new NumberTickUnit(10000000, df1, 2)); // 10000000, 5000000
		units.add(new NumberTickUnit(20000000, df1, 2)); // 20000000, 10000000
		units.add(new NumberTickUnit(50000000, df1, 5)); // 50000000, 10000000
		units.add(new NumberTickUnit(100000000, df1, 2)); // 100000000, 50000000
		units.add(new NumberTickUnit(200000000, df1, 2)); // 200000000, 100000000
		units.add(new NumberTickUnit(500000000, df1, 5)); // 500000000, 100000000
		units.add(new NumberTickUnit(1000000000, df1, 2)); // 1000000000, 500000000
		units.add(new NumberTickUnit(2000000000, df1, 2)); // 2000000000, 1000000000
		units.add(new NumberTickUnit(5000000000L, df1, 5)); // 5000000000, 1000000000
		units.add(new NumberTickUnit(10000000000L, df1, 2)); // 10000000000, 5000000000
		units.add(new NumberTickUnit(50000000000L, df1, 2)); // 50000000000, 25000000000
		units.add(new NumberTickUnit(100000000000L, df1, 2)); // 100000000000, 50000000000
		units.add(new NumberTickUnit(500000000000L, df1, 2)); // 500000000000, 250000000000
		units.add(new NumberTickUnit(1000000000000L, df1, 2)); // 1000000000000, 500000000000
		units.add(new NumberTickUnit(5000000000000L, df1, 2)); // 5000000000000, 2500000000000
		units.add(new NumberTickUnit(10000000000000L, df1, 2)); // 10000000000000, 5000000000000
		units.add(new NumberTickUnit(50000000000000L, df1, 2)); // 50000000000000, 25000000000000
		units.add(new NumberTickUnit(100000000000000L, df1, 2)); // 100000000000000, 50000000000000
		units.add(new NumberTickUnit(500000000000000L, df1, 2)); // 500000000000000, 250000000000000
		units.add(new NumberTickUnit(1000000000000000L, df1, 2)); // 1000000000000000, 500000000000000
		units.add(new NumberTickUnit(5000000000000000L, df1, 2)); // 5000000000000000, 2500000000000000
		units.add(new NumberTickUnit(10000000000000000L, df1, 2)); // 10000000000000000, 5000000000000000
		units.add(new NumberTickUnit(50000000000000000L, df1, 2)); // 50000000000000000, 25000000000000000
		units.add(new NumberTickUnit(100000000000000000L, df1, 2)); // 100000000000000000, 50000000000000000
		units.add(new NumberTickUnit(500000000000000000L, df1, 2)); // 500000000000000000, 250000000000000000
		units.add(new NumberTickUnit(1000000000000000000L, df1, 2)); // 1000000000000000000, 500000000000000000
		units.add(new NumberTickUnit(5000000000000000000L, df1, 2)); // 5000000000000000000, 2500000000000000000
		return units;
	}

	/**
	 * A null customizer leaves the axis untouched. A custom bound replaces the current bound and
	 * zeroes that side's margin, so it becomes the exact edge; an unset side keeps the current
	 * bound and margin. If the bounds meet or cross, max becomes min + 10: customMin 50 against a
	 * current max of 40 gives 50 to 60 before Range.expand applies the remaining margins.
	 */
	public static void applyRangeCustomizer(ValueAxis axis, ChartAxisCustomizer cusomizer) {
		if (cusomizer == null) return;
		Range rng = axis.getRange();
		double min = rng.getLowerBound();
		double max = rng.getUpperBound();
		double lowerMargin = axis.getLowerMargin();
		double upperMargin = axis.getUpperMargin();

		Double customMin = cusomizer.getRangeMin();
		if (customMin != null) {
			min = customMin;
			lowerMargin = 0.0;
		}

		Double customMax = cusomizer.getRangeMax();
		if (customMax != null) {
			max = customMax;
			upperMargin = 0.0;
		}

		if (min >= max) {
			max = min + 10.0;
		}

		axis.setRange(Range.expand(new Range(min, max), lowerMargin, upperMargin));
	}

	/**
	 * Only the first column's sort order is consulted. Any value other than ASCENDING, null
	 * included, counts as reversed.
	 */
	protected SeriesComparator createSorter(ReportDataView queryData) {
		DataColumnSortOrder order = queryData.getSortOrder(0);
		boolean firstVColReversed = order != DataColumnSortOrder.ASCENDING;
		return new SeriesComparator(locale, firstVColReversed);
	}

	/**
	 * Whether this chart supports drill down. Returns true by default; subclasses may override.
	 *
	 * @return true if drill down is supported
	 */
	public boolean isDrilldownSupported() {
		return true;
	}

}
