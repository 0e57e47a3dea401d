/*
 * Carries a rendered chart to report templates: the image and canonical image URIs, an optional
 * image map, SVG markup, pixel size, layout flags and two legends. Callers fill the series legend
 * through addSeriesLegendItem, or replace it with setSeriesLegendItems, and fill the annotations
 * legend through addAnnotationsLegendItem. Each Color-taking add turns an AWT Color into a CSS hex
 * string plus an opacity float before building a LegendItem. Once a legend is filled,
 * sortSeriesLegend or sortAnnotationsLegend orders it with a LocalizedComparator and writes each
 * item's position into its sortIndex. The series sort order must be set before sortSeriesLegend
 * runs, because it picks both the comparator direction and the sign of the indices.
 */
package com.syverix.dataplane.report.data;

import com.syverix.dataplane.chart.ChartLineStyle;
import com.syverix.dataplane.chart.ChartShapeType;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.SortableItem;
import com.syverix.dataplane.LocalizedComparator;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jfree.chart.JFreeChart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class ChartReportData extends ReportData {
	private static final Logger log = LoggerFactory.getLogger(ChartReportData.class);
	
	/**
	 * Color.getRGB packs alpha into the top byte; this mask keeps only red, green and blue, so a
	 * half-transparent red 0x80FF0000 becomes 0xFF0000.
	 */
	private static final int RGB_WITHOUT_ALPHA_MASK = 0x00ffffff;
	
	/**
	 * Zero-pads to six hex digits, so pure blue 0x0000FF prints as #0000ff rather than #ff.
	 */
	private static final String CSS_COLOR_FORMAT = "#%06x";
	
	@XmlElement private String imageUri;
	@XmlElement private String canonicalImageUri;
	private transient JFreeChart chart;
	@XmlElement private String svgElement;
	@XmlElement private String imageMapName;
	@XmlElement private String imageMapHtml;
	@XmlElement private int imageWidth;
	@XmlElement private int imageHeight;
	@XmlElement private boolean renderAsVector;
	@XmlElement private boolean maintainAspectRatio;
	@XmlElement private boolean permitsVariableVerticalHeight;
	
	@XmlElement private boolean seriesLegendHasIcons;
	@XmlElement private boolean seriesLegendHasValues;
	
	@XmlElement private List<LegendItem> seriesLegendItems;
	@XmlElement private DataColumnSortOrder seriesLegendSortOrder;
	@XmlElement private DataColumnType seriesLegendSortType;
	
	/**
	 * Starts empty, and only addAnnotationsLegendItem adds to it; there is no setter, so the list
	 * object is never replaced.
	 */
	@XmlElement private List<LegendItem> annotationsLegendItems;
	
	/**
	 * One legend row; the sort fields feed SortableItem for LocalizedComparator, while the rest
	 * are the strings and numbers a template needs to draw the row.
	 */
	@XmlRootElement 
	public static class LegendItem implements SortableItem {
		@XmlElement private String label; // user-visible label (column value)
		@XmlElement private String htmlLabel; // user-visible label (column value) with HTML tags to allow styling
		/**
		 * Stays 0 until a sort method runs; a descending series sort stores 0, -1, -2 and so on,
		 * so templates can tell the direction from the sign.
		 */
		@XmlElement private int sortIndex; // position after sorting, negated for descending order
		private transient String sortKey;  // column value
		private transient double sortValue;
		private transient long sortWeight;
		@XmlElement private String shape;
		@XmlElement private String cssColor;
		@XmlElement private String cssLineStyle;
		@XmlElement private String iconUri;
		@XmlElement private float opacity;
		@XmlElement private String value;
		@XmlElement private boolean omitShapeColumn;
		
		public LegendItem(String label, String htmlLabel, String sortKey, double sortValue, long sortWeight, 
				ChartShapeType shape, String cssColor, float opacity, 
				ChartLineStyle lineStyle, int lineWidth, 
				String iconUri, String value) {
			this.label = label;
			this.htmlLabel = htmlLabel;
			this.sortIndex = 0;
			this.sortKey = sortKey;
			this.sortValue = sortValue;
			this.sortWeight = sortWeight;
			// A null shape is stored as an empty string, so templates always get a string and
			// never null.
			this.shape = (shape != null ? shape.getName() : "");
			this.cssColor = cssColor;
			this.opacity = opacity;
			// As with shape, a missing line style becomes an empty CSS string.
			this.cssLineStyle = (lineStyle != null ? lineStyle.getCssStyle() : "");
			this.iconUri = iconUri;
			this.value = value;
		}
		
		/**
		 * Used for series items: no shape or line style, so both come out as empty strings.
		 */
		public LegendItem(String label, String htmlLabel, String sortKey, double sortValue, long sortWeight, 
				String cssColor, float opacity,
				String iconUri, String value) {
			this(label, htmlLabel, sortKey, sortValue, sortWeight, null, cssColor, opacity, null, 0, iconUri, value);
		}
		
		/**
		 * Used for annotation items: no icon and no value, so both are stored as empty strings.
		 */
		public LegendItem(String label, String htmlLabel, String sortKey, double sortValue, long sortWeight,
								ChartShapeType shape,
								String cssColor, float opacity, 
								ChartLineStyle lineStyle) {
			this(label, htmlLabel, sortKey, sortValue, sortWeight, shape, cssColor, opacity, lineStyle, 0, "", "");
		}
		
		public int getSortIndex() {
			return sortIndex;
		}
		
		public String getLabel() {
			return label;
		}

		public String getHtmlLabel() {
			return htmlLabel;
		}
		
		@Override
		public String getSortKey() {
			return sortKey;
		}
		
		@Override
		public long getSortWeight() {
			return sortWeight;
		}
		
		@Override
		public double getSortValue() {
			return sortValue;
		}
		
		public String getShape() {
			return shape;
		}

		public String getCssColor() {
			return cssColor;
		}

		public float getOpacity() {
			return opacity;
		}
		
		public String getCssLineStyle() {
			return cssLineStyle;
		}

		public String getIconUri() {
			return iconUri;
		}

		public String getValue() {
			return value;
		}
		
		public void setSortIndex(int sortIndex) {
			this.sortIndex = sortIndex;
		}

		public boolean isOmitShapeColumn() {
			return omitShapeColumn;
		}

		public void setOmitShapeColumn(boolean omitShapeColumn) {
			this.omitShapeColumn = omitShapeColumn;
		}
	}
	
	/**
	 * Empty URIs and a 0x0 size, with empty legend lists; JAXB needs a no-arg constructor like
	 * this one to unmarshal the class.
	 */
	public ChartReportData() {
		this("", "", "", "", 0, 0);
	}
	
	public ChartReportData(String imageUri, String canonicalImageUri, String imageMapName, String imageMapHtml, 
	                       int imageWidth, int imageHeight) {
		super();
		this.imageUri = imageUri;
		this.canonicalImageUri = canonicalImageUri;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageMapName = imageMapName;
		this.imageMapHtml = imageMapHtml;

		seriesLegendHasIcons = false;
		seriesLegendHasValues = false;
		
		// Both lists start empty so the add methods can append right away without a null check.
		seriesLegendItems = new ArrayList<LegendItem>();
		annotationsLegendItems = new ArrayList<LegendItem>();
	}

	public String getImageUri() {
		return imageUri;
	}

	public String getCanonicalImageUri() {
		return canonicalImageUri;
	}

	public String getImageMapName() {
		return imageMapName;
	}

	public String getImageMapHtml() {
		return imageMapHtml;
	}

	public void setImage(String imageUri, String canonicalImageUri, String imageMapName, String imageMapHtml) {
		this.imageUri = imageUri;
		this.canonicalImageUri = canonicalImageUri;
		this.imageMapName = imageMapName;
		this.imageMapHtml = imageMapHtml;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	
	public boolean seriesLegendHasIcons() {
		return this.seriesLegendHasIcons;
	}
	
	public boolean seriesLegendHasValues() {
		return this.seriesLegendHasValues;
	}
	
	/**
	 * Keeps the caller's list object, so later adds and sorts change that same list; passing null
	 * makes later adds and sorts fail.
	 */
	public void setSeriesLegendItems(List<LegendItem> items) {
		this.seriesLegendItems = items;
	}
	
	public void setSeriesLegendHasIcons(boolean legendHasIcons) {
		this.seriesLegendHasIcons = legendHasIcons;
	}
	
	public void setSeriesLegendHasValues(boolean legendHasValues) {
		this.seriesLegendHasValues = legendHasValues;
	}
	
	public List<LegendItem> getSeriesLegendItems() {
		return this.seriesLegendItems;
	}
	
	public List<LegendItem> getAnnotationsLegendItems() {
		return this.annotationsLegendItems;
	}
	
	/**
	 * Converts the color, then delegates; a null color throws at color.getRGB(). For example,
	 * opaque orange (255,165,0) yields cssColor "#ffa500" and the opacity that ChartUtil derives
	 * from alpha 255.
	 */
	public void addSeriesLegendItem(
			String label, 
			String htmlLabel, 
			String sortKey, 
			double sortValue,
			long sortWeight,
			Color color,
			String iconUri, 
			String value) {
		addSeriesLegendItem(label, 
				htmlLabel,
				sortKey, 
				sortValue,
				sortWeight,
				String.format(CSS_COLOR_FORMAT, color.getRGB() & RGB_WITHOUT_ALPHA_MASK), 
				ChartUtil.getColorComponentAsFloat(color.getAlpha()), 
				iconUri, 
				value);
	}
	
	public void addSeriesLegendItem(
			String label, 
			String htmlLabel,
			String sortKey,
			double sortValue,
			long sortWeight,
			String cssColor,
			float opacity, 
			String iconUri, 
			String value) {
		this.seriesLegendItems.add(new LegendItem(label, 
				htmlLabel,
				sortKey,
				sortValue,
				sortWeight,
				cssColor, 
				opacity,
				iconUri, 
				value));
	}
	
	/**
	 * Sorts the series legend in place and numbers the items. A null or any non-ASCENDING order is
	 * treated as descending: the comparator gets false, and three items receive indices 0, -1, -2
	 * rather than 0, 1, 2.
	 */
	public void sortSeriesLegend(Locale locale) {
		LocalizedComparator comparator = new LocalizedComparator(locale, 
				(seriesLegendSortOrder == DataColumnSortOrder.ASCENDING ? true : false));
		
		int sortIndexMultiplier;
		
		if (seriesLegendSortOrder == DataColumnSortOrder.ASCENDING) {
			sortIndexMultiplier = 1; // 0 (int) * 1 (multiplier) => 0, 1 (int) * 1 (multiplier)  => 1
		} else {
			sortIndexMultiplier = -1; // 0 (int) * -1 (multiplier) => 0, 1 (int) * -1 (multiplier)  => -1
		}
		
		Collections.sort(this.seriesLegendItems, comparator);
		
		int i = 0;
		for(LegendItem legendItem : this.seriesLegendItems) {
			// Indices follow the list order just produced by the sort, so this step must come
			// after Collections.sort.
			legendItem.setSortIndex((i++) * sortIndexMultiplier);
		}
	}
	
	/**
	 * Always sorts ascending, whatever the series order is, and numbers the items 0..n-1 with no
	 * sign change.
	 */
	public void sortAnnotationsLegend(Locale locale) {
		LocalizedComparator comparator = new LocalizedComparator(locale, true);
		
		Collections.sort(this.annotationsLegendItems, comparator);
		
		int i = 0;
		for(LegendItem legendItem : this.annotationsLegendItems) {
			legendItem.setSortIndex(i++);
		}
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getSvgElement() {
		return svgElement;
	}

	public void setSvgElement(String svgElement) {
		this.svgElement = svgElement;
	}

	public JFreeChart getChart() {
		return chart;
	}

	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}

	public DataColumnSortOrder getSeriesLegendSortOrder() {
		return seriesLegendSortOrder;
	}

	public void setSeriesLegendSortOrder(DataColumnSortOrder legendSortOrder) {
		this.seriesLegendSortOrder = legendSortOrder;
	}

	public DataColumnType getSeriesLegendSortType() {
		return seriesLegendSortType;
	}

	public void setSeriesLegendSortType(DataColumnType legendSortType) {
		this.seriesLegendSortType = legendSortType;
	}
	
	/**
	 * Same color conversion as the series add; here the shape and line style are kept on the item
	 * as well.
	 */
	public void addAnnotationsLegendItem(
			String label, 
			String htmlLabel, 
			String sortKey, 
			long sortWeight,
			ChartShapeType shape,
			Color color, 
			ChartLineStyle lineStyle) {
		addAnnotationsLegendItem(label, 
				htmlLabel,
				sortKey, 
				sortWeight,
				shape,
				String.format(CSS_COLOR_FORMAT, color.getRGB() & RGB_WITHOUT_ALPHA_MASK), 
				ChartUtil.getColorComponentAsFloat(color.getAlpha()),
				lineStyle);
	}
	public void addAnnotationsLegendItem(
			String label, 
			String htmlLabel, 
			String sortKey, 
			long sortWeight,
			ChartShapeType shape,
			String cssColor,
			float opacity,
			ChartLineStyle lineStyle) {
		this.annotationsLegendItems.add(
				new LegendItem(label, 
						htmlLabel, 
						sortKey,
						0, // sortValue
						sortWeight,
						shape,
						cssColor, 
						opacity,
						lineStyle));
	}

	public boolean isRenderAsVector() {
		return renderAsVector;
	}

	public void setRenderAsVector(boolean renderAsVector) {
		this.renderAsVector = renderAsVector;
	}

	public void setPermitsVariableVerticalHeight(boolean permitsVariableVerticalHeight) {
		this.permitsVariableVerticalHeight = permitsVariableVerticalHeight;
	}

	public boolean isPermitsVariableVerticalHeight() {
		return permitsVariableVerticalHeight;
	}

	/**
	 * Indicate whether the browser should adjust the height of a chart so that its aspect ratio - its
	 * height relative to its width - stays the same. 
	 * 
	 * @return		true iff browser adjusting of the rendered height of the chart
	 * 				is allowed
	 */
	public boolean isMaintainAspectRatio() {
		return maintainAspectRatio;
	}

	/**
	 * Unconditionally set whether to maintain the aspect ratio or not 
	 * (per {@link #isMaintainAspectRatio()}.   
	 * 
	 * @param maintainAspectRatio	{@code true} if aspect ratio should be kept.
	 */
	public void setMaintainAspectRatio(boolean maintainAspectRatio) {
		this.maintainAspectRatio = maintainAspectRatio;
	}
}
