/*
 * Provides the shared styling for JFreeChart rendering (palette colors, strokes, point shape and
 * fonts) and builds series labels with avatar URLs for segmented charts. The constructor fills the
 * static font fields in three steps: system fonts from initFonts, then any TrueType files found in
 * the home directory, then PDF sizes derived from whichever fonts won. Because fonts are static
 * but set only by the constructor, the static font getters and canRenderFontForLocale return
 * usable fonts only after an instance exists. Series colors come from the report definition's
 * colors or the built-in palette, and a chart customizer may replace their RGB.
 * getSegmentedSeriesName joins segment column values into raw and legend labels and caches avatar
 * URLs across calls.
 */
package com.syverix.dataplane.chart;

import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.CacheWrapper;
import com.syverix.dataplane.ChartSeries;
import com.syverix.dataplane.ColorPair;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.DisplayFormat;
import com.syverix.dataplane.util.RenderingPermissionException;
import com.syverix.dataplane.util.cache.AppCacheManager;
import com.syverix.dataplane.util.cache.SimpleCacheException;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.util.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChartUtil {
   /**
    * Operating system detected once at class load, used only to choose the font family.
    */
   enum OsType {
      MAC,
      WINDOWS,
      UNIX,
      UNKNOWN;
   }
	/**
	 * Mac is tested before Unix because commons-lang also reports macOS as Unix, so testing Unix
	 * first would never yield MAC.
	 */
	private static OsType osType = SystemUtils.IS_OS_MAC ? OsType.MAC 
			                     : (SystemUtils.IS_OS_UNIX ? OsType.UNIX
			                    	: (SystemUtils.IS_OS_WINDOWS ? OsType.WINDOWS : OsType.UNKNOWN));
	private static final Logger logger = LoggerFactory.getLogger(ChartUtil.class);	
	/**
	 * Built-in series palette of 17 colors, used when the report definition supplies none;
	 * getSeriesColor cycles and darkens it for higher series indexes.
	 */
	private static final Color[] seriesPalette = new Color[]
		  {new Color(69, 114, 167),  new Color(170, 70, 67),   new Color(137, 165, 78),  new Color(128, 105, 155),
		   new Color(61, 150, 174),  new Color(219, 132, 61),  new Color(234, 208, 35),  new Color(146, 168, 205),
		   new Color(181, 202, 146),
		   new Color(93, 86, 238),  new Color(224, 91, 68), new Color(213, 174, 57), new Color(250, 208, 163),   
		   new Color(10, 150, 67), new Color(62, 87, 111), new Color(204, 247, 135), new Color(208, 208, 208) };
	
	private static final Color defaultBackgroundColor = new Color(248, 248, 248);
	
	/**
	 * Alternating interval band colors, both at alpha 192 so gridlines and data behind them stay
	 * partly visible.
	 */
	private static final Color defaultOddIntervalBackgroundColor  = new Color(230, 230, 230, 192);
	private static final Color defaultEvenIntervalBackgroundColor = new Color(242, 242, 242, 192);
	private static final Color defaultTransparentColor = new Color(255, 255, 255, 0);
	
	private static final Color defaultTitleColor = new Color(62, 87, 111);
	
	private static final Color defaultTrendLineColor = Color.BLACK;
	private static final Stroke defaultLineStroke = new BasicStroke(2.0f);

	/**
	 * The default fill is the same color object as the chart background.
	 */
	private static final Color defaultFillColor = ChartUtil.defaultBackgroundColor;
	private static final Stroke defaultOutlineStroke = new BasicStroke(1.5f);

	/**
	 * A 6x6 circle centred on the origin, so the renderer draws it centred on each data point.
	 */
	private static final Shape defaultShape = new Ellipse2D.Double(-3.0f, -3.0f, 6.0f, 6.0f);
	
	private static final Stroke defaultAnnotationStroke = new BasicStroke(2.0f);
	private static final Color defaultAnnotationColor = Color.BLACK;
	
	/**
	 * Dash pattern of 9 units on and 9 off; the dot pattern below is 2 on and 2 off; both feed the
	 * annotation strokes.
	 */
	private static final float[] dashArray = new float[] {9.0f};
	private static final float[] dotArray = new float[] {2.0f, 2.0f};
	private static final Stroke dashedAnnotationStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dashArray, 0.0f);
	private static final Stroke dottedAnnotationStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dotArray, 0.0f);

	private static final Color defaultDomainGridColor = new Color(240, 240, 240);
	private static final Color defaultRangeGridColor = new Color(214, 214, 214);
	private static final Stroke defaultGridStroke = new BasicStroke(1.0f);
	
	/**
	 * The family name resolves to a logical or installed font; the constructor may replace it with
	 * fonts loaded from files.
	 */
	private static final String fontFamilyName = osType == OsType.MAC ? "LucidaSans" : "Dialog";
	/**
	 * Screen-size fonts, static and overwritten each time an instance is constructed.
	 */
	private static Font extraLargeFont;
	private static Font largeFont;
	private static Font regularFont;
	private static Font smallFont;
	private static Font smallerFont;
	private static Font verySmallFont;

	/**
	 * PDF-export sizes, each 0.75 times the matching screen size, derived at the end of the
	 * constructor.
	 */
	private static Font extraLargePdfFont;
	private static Font largePdfFont;
	private static Font regularPdfFont;
	private static Font smallPdfFont;
	private static Font smallerPdfFont;
	private static Font verySmallPdfFont;

	/**
	 * True once a font file from the home directory replaced at least one system font; it also
	 * drives the global JFreeChart text switches.
	 */
	private static boolean alternateFontInUse;
	
	private AvatarService avatarService;
	private AppCacheManager appCacheManager;
	/**
	 * Keyed by the viewing user plus the raw user value, since the avatar URL is requested on
	 * behalf of the viewing user; project avatars are keyed by project name alone.
	 */
	private CacheWrapper<AvatarCacheKey,String> userAvatarUriCache;	
	private CacheWrapper<String,String> projectAvatarUriCache;
	
	/**
	 * Composite cache key; equals and hashCode treat two null fields as equal, so a key with a
	 * null user or value still matches itself in the cache.
	 */
	class AvatarCacheKey {
		private ApplicationUser user;
		private String value;
		
		private AvatarCacheKey(ApplicationUser user, String value) {
			this.user = user;
			this.value = value;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			AvatarCacheKey that = (AvatarCacheKey) o;

			if (user != null ? !user.equals(that.user) : that.user != null) return false;
			if (value != null ? !value.equals(that.value) : that.value != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = user != null ? user.hashCode() : 0;
			result = 31 * result + (value != null ? value.hashCode() : 0);
			return result;
		}		
	}
	
	/**
	 * Builds a size-1 base font and derives every size from it in plain style, so every font field
	 * is set even if later file loading fails.
	 */
	private void initFonts() {
		Font tmpFont = Font.getFont(new Font(fontFamilyName, Font.PLAIN, 1).getAttributes());
		extraLargeFont = tmpFont.deriveFont(Font.PLAIN, 17.0f);
		largeFont = tmpFont.deriveFont(Font.PLAIN, 15.0f);
		regularFont = tmpFont.deriveFont(Font.PLAIN, 12.0f);
		smallFont = tmpFont.deriveFont(Font.PLAIN, 11.0f);
		smallerFont = tmpFont.deriveFont(Font.PLAIN, 10.0f);
		verySmallFont = tmpFont.deriveFont(Font.PLAIN, 8.0f);
	}
	
	/**
	 * Order matters: caches are fetched by name first, initFonts sets fallbacks, font files may
	 * override them, and PDF fonts are derived last from the final screen fonts.
	 */
	public ChartUtil(AppCacheManager appCacheManager, @ComponentImport AvatarService avatarService, AppUtil appUtil) {
		this.appCacheManager = appCacheManager;
		this.avatarService = avatarService;
		this.userAvatarUriCache = appCacheManager.<AvatarCacheKey,String>getSimpleCache("com.syverix.dataplane.caches.userAvatarUriCache");
		this.projectAvatarUriCache = appCacheManager.<String,String>getSimpleCache("com.syverix.dataplane.caches.projectAvatarUriCache");
		
		initFonts();
		
		FileInputStream baseFontStream = null;
		FileInputStream boldFontStream = null;
		alternateFontInUse = false;
		
		try {
			File baseFontFile = new File(appUtil.getPathWithinDataplaneHomeDirectory("fonts", "chart-regular.ttf"));
			File boldFontFile = new File(appUtil.getPathWithinDataplaneHomeDirectory("fonts", "chart-bold.ttf"));
			Font baseFont = null;
			Font boldFont = null;
			
			// A regular font file overrides only the four smaller sizes; the two large sizes come
			// from the bold branch below.
			if(baseFontFile.exists()) {
				baseFontStream = new FileInputStream(baseFontFile);
				baseFont = Font.createFont(Font.TRUETYPE_FONT, baseFontStream);
				regularFont = baseFont.deriveFont(12.0f);
				smallFont = baseFont.deriveFont(11.0f);
				smallerFont = baseFont.deriveFont(10.0f);
				verySmallFont = baseFont.deriveFont(8.0f);				
				alternateFontInUse = true;
			} 
			
			// When only the regular file exists it also supplies the large sizes, so title text
			// matches the body typeface; with neither file the system fonts and
			// alternateFontInUse=false remain.
			if(boldFontFile.exists() || baseFont != null) {
				if(boldFontFile.exists()) {
					boldFontStream = new FileInputStream(boldFontFile);
					boldFont = Font.createFont(Font.TRUETYPE_FONT, boldFontStream);
				} else {
					boldFont = baseFont;
				}
				extraLargeFont = boldFont.deriveFont(17.0f);
				largeFont = boldFont.deriveFont(15.0f);
				alternateFontInUse = true;
			}
			
		} catch(Exception ex) {
			// Fonts set before the failure stay in place and the rest keep their system values;
			// the error is only logged so construction continues.
			logger.error("Error creating custom font", ex);
		} finally {
			AppUtil.optionallyCloseInputStreamEatExceptions(baseFontStream);
			AppUtil.optionallyCloseInputStreamEatExceptions(boldFontStream);
		}

		// PDF sizes are 0.75 of the screen sizes, for example 17 becomes 12.75 and 12 becomes 9.
		extraLargePdfFont = extraLargeFont.deriveFont(12.75f);
		largePdfFont = largeFont.deriveFont(11.25f);
		regularPdfFont = regularFont.deriveFont(9.0f);
		smallPdfFont = smallFont.deriveFont(8.25f);
		smallerPdfFont = smallFont.deriveFont(7.5f);
		verySmallPdfFont = verySmallFont.deriveFont(6.0f);
		
		// These JFreeChart switches are static, so they change text drawing for every chart in the
		// JVM, not only charts styled here.
		org.jfree.chart.text.TextUtils.setUseDrawRotatedStringWorkaround(alternateFontInUse);
		org.jfree.chart.text.TextUtils.setDrawStringsWithFontAttributes(!alternateFontInUse);
		// JFreeSVG 3.4 has no global font-attribute switch: ChartExporter.renderSvg draws SVG text as vector shapes
	}
		
	/**
	 * Replaces the chart's whole hint set with antialiasing, fractional metrics and text
	 * antialiasing turned on.
	 */
	public void setFontHinting(JFreeChart jChart) {		// JFree antialiasing settings
		Map hints = new HashMap();
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		RenderingHints renderingHints = new RenderingHints(hints);
		jChart.setRenderingHints(renderingHints);
	}

	public Color getDefaultTrendLineColor() {
		return defaultTrendLineColor;
	}

	public Color getDefaultOddIntervalBackgroundColor() {
		return defaultOddIntervalBackgroundColor;
	}

	public Color getDefaultEvenIntervalBackgroundColor() {
		return defaultEvenIntervalBackgroundColor;
	}
	
	public static Color getDefaultTransparentColor() {
		return defaultTransparentColor;
	}

	public Color getDefaultTitleColor() {
		return defaultTitleColor;
	}

	public Color getDefaultDomainGridColor() {
		return defaultDomainGridColor;
	}

	public Color getDefaultRangeGridColor() {
		return defaultRangeGridColor;
	}

	public static Stroke getDefaultLineStroke() {
		return defaultLineStroke;
	}

	public static Stroke getDefaultOutlineStroke() {
		return defaultOutlineStroke;
	}

	public Stroke getDefaultGridStroke() {
		return defaultGridStroke;
	}

	public static Stroke getDefaultAnnotationStroke() {
		return defaultAnnotationStroke;
	}

	/**
	 * Width 2.0 reuses the shared instance; any other width builds a new solid stroke on each
	 * call.
	 */
	public static Stroke getDefaultAnnotationStroke(float annotationWidth) {		
		return annotationWidth == 2.0f 
				? defaultAnnotationStroke
				: new BasicStroke(annotationWidth);
	}
	
	/**
	 * DASHED and DOTTED get their patterns; any other style, including null, falls through to a
	 * solid stroke, and width 2.0 again reuses the shared instances.
	 */
	public static Stroke getDefaultAnnotationStroke(ChartLineStyle chartLineStyle, float annotationWidth) {		
		if(ChartLineStyle.DASHED == chartLineStyle) {
			return annotationWidth == 2.0f 
					? dashedAnnotationStroke
					: new BasicStroke(annotationWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dashArray, 0.0f);
		} else if(ChartLineStyle.DOTTED == chartLineStyle) {
			return annotationWidth == 2.0f 
					? dottedAnnotationStroke
					: new BasicStroke(annotationWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, dotArray, 0.0f);
		} else {
			return annotationWidth == 2.0f 
					? defaultAnnotationStroke
					: new BasicStroke(annotationWidth);		
		}
	}
	
	public static Stroke getDefaultAnnotationStroke(ChartLineStyle chartLineStyle) {		 
		return getDefaultAnnotationStroke(chartLineStyle, 2.0f);
	}
	
	/**
	 * A null width falls back to the 2.0 default through the single-argument overload.
	 */
	public static Stroke getDefaultAnnotationStroke(ChartLineStyle chartLineStyle, Integer intAnnotationWidth) {
		return (intAnnotationWidth != null) ? getDefaultAnnotationStroke(chartLineStyle, intAnnotationWidth.floatValue()) : getDefaultAnnotationStroke(chartLineStyle);		 
	}
	
	public static Color getDefaultAnnotationColor() {
		return defaultAnnotationColor;
	}
	
	/**
	 * Maps a 0-255 component to 0.0-1.0; for example 200 gives about 0.784.
	 */
	public static float getColorComponentAsFloat(int colorComponent) {
		return ((float)colorComponent / 255) * 1f;
	}
	
	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}
	
	/**
	 * Wallboard gadgets use a more opaque fill (240) than other formats (200).
	 */
	public static int getDefaultFillColorAlpha(ReportFormat reportFormat) {
		return reportFormat == ReportFormat.HTML_GADGET_WALLBOARD ? 240 : 200;
	}
	
	public static float getDefaultFillColorAlphaAsFloat(ReportFormat reportFormat) {
		return getColorComponentAsFloat(getDefaultFillColorAlpha(reportFormat));
	}

	/**
	 * Both branches give 255, so outlines are fully opaque in every format.
	 */
	public static int getDefaultOutlineColorAlpha(ReportFormat reportFormat) {
		return reportFormat == ReportFormat.HTML_GADGET_WALLBOARD ? 255 : 255;
	}

	public static float getDefaultOutlineColorAlphaAsFloat(ReportFormat reportFormat) {
		return getColorComponentAsFloat(getDefaultOutlineColorAlpha(reportFormat));
	}
	
	public static Shape getDefaultShape() {
		return defaultShape;
	}

	public static int getDefaultSeriesColorsCount() {
		return seriesPalette.length;
	}
	
	/**
	 * Picks palette slot index modulo palette size; in the first cycle the color is returned with
	 * the requested alpha, the same instance when alpha is 255.
	 */
	private static Color getSeriesColor(int seriesColorIndex, ReportRenderState reportContext, int alpha) {		
		Color[] colorsToUse = reportContext.getReportDefinition().getColors();		
		if(colorsToUse == null)
			colorsToUse = seriesPalette;
		
		Color seriesColor = colorsToUse[seriesColorIndex % colorsToUse.length];
		if(seriesColorIndex < colorsToUse.length) {
			if(alpha != 255)
				return new Color(seriesColor.getRed(), seriesColor.getGreen(), seriesColor.getBlue(), alpha);
			else
				return seriesColor;
		}
		
		// Past the end of the palette, reuse its colors darkened per full cycle
		int darkenBy = (seriesColorIndex / colorsToUse.length) * 48;
		// Each full cycle past the palette darkens by 48; with the 17-color palette, index 20 uses
		// slot 3 (128,105,155) minus 48, giving (80,57,107).
		int redComponent = seriesColor.getRed() - darkenBy;
		int greenComponent = seriesColor.getGreen() - darkenBy;
		int blueComponent = seriesColor.getBlue() - darkenBy;
		// Components below zero wrap by adding 255 instead of clamping; index 40 uses slot 6 with
		// 96 subtracted, so blue 35 becomes -61 and then 194.
		while(redComponent < 0)
			redComponent += 255;
		while(greenComponent < 0)
			greenComponent += 255;
		while(blueComponent < 0)
			blueComponent += 255;
		return new Color(redComponent, greenComponent, blueComponent, alpha);
	}
	
	public static Random createColorRandomizer() {
		// A fixed seed gives the same sequence each render, so randomized colors stay stable
		// between refreshes and exports.
		return new java.util.Random(0);		// Reset with a constant value to ensure deterministic behavior
	}
	
	/**
	 * Each component moves by up to 39 in either direction, then is clamped to 0-255.
	 */
	public static Color getSimilarColor(Color color, Random cRand) {
		int redOffset = cRand.nextInt(40) * (cRand.nextBoolean() ? -1 : 1);
		int greenOffset = cRand.nextInt(40) * (cRand.nextBoolean() ? -1 : 1);
		int blueOffset = cRand.nextInt(40) * (cRand.nextBoolean() ? -1 : 1);

		return new Color(limitColorComponent(color.getRed() + redOffset), 
	 			         limitColorComponent(color.getGreen() + greenOffset), 
				         limitColorComponent(color.getBlue() + blueOffset));
	}
	
	/**
	 * Fill and outline come from the same palette slot and differ only in alpha; a customizer
	 * color replaces their RGB but keeps each alpha, so format-specific transparency survives.
	 */
	public static ColorPair getSeriesColors(ChartSeries seriesName, int seriesIdx, ReportFormat reportFormat, ChartViewCustomizerImpl chartViewCustomizer, Random cRand, ReportRenderState reportContext) {
		Color fillColor = ChartUtil.getSeriesColor(seriesIdx, reportContext, ChartUtil.getDefaultFillColorAlpha(reportFormat));
		Color outlineColor = ChartUtil.getSeriesColor(seriesIdx, reportContext, ChartUtil.getDefaultOutlineColorAlpha(reportFormat));

		if(chartViewCustomizer != null) {
			Color customColor = chartViewCustomizer.buildSeriesCustomizer(seriesName).getColor(cRand);			
			if(customColor != null) {
				fillColor = new Color(customColor.getRed(), customColor.getGreen(), customColor.getBlue(), 
						              fillColor.getAlpha());
				outlineColor = new Color(customColor.getRed(), customColor.getGreen(), customColor.getBlue(), 
	                                     outlineColor.getAlpha());
			}
		}

		return new ColorPair(fillColor, outlineColor);
	}
	
	/**
	 * PDF sizes apply only when the format is PDF and the render is an export; a non-exported PDF
	 * view uses screen sizes.
	 */
	public Font getDefaultExtraLargeFont(ReportFormat reportFormat, ReportRenderState reportContext) {
		return reportFormat == ReportFormat.PDF && reportContext.isExported() ? extraLargePdfFont : extraLargeFont;
	}
	
	public Font getDefaultLargeFont(ReportFormat reportFormat, ReportRenderState reportContext) {
		return reportFormat == ReportFormat.PDF && reportContext.isExported() ? largePdfFont : largeFont; 
	}

	public Font getDefaultRegularFont(ReportFormat reportFormat, ReportRenderState reportContext) {		
		return reportFormat == ReportFormat.PDF && reportContext.isExported() ? regularPdfFont : regularFont;
	}
	
	public Font getDefaultSmallFont(ReportFormat reportFormat, ReportRenderState reportContext) {		
		return reportFormat == ReportFormat.PDF && reportContext.isExported() ? smallPdfFont : smallFont; 
	}
	
	public static Font getDefaultSmallerFont(ReportFormat reportFormat, ReportRenderState reportContext) {
		return reportFormat == ReportFormat.PDF && reportContext.isExported() ? smallerPdfFont : smallerFont;		
	}
	
	public static Font getDefaultVerySmallFont(ReportFormat reportFormat, ReportRenderState reportContext) {
		return reportFormat == ReportFormat.PDF && reportContext.isExported() ? verySmallPdfFont : verySmallFont;		
	}
	
	/**
	 * Returns a series whose raw label joins the segment values with " / " and whose legend label
	 * is the HTML-safe form of the same text.
	 */
	public ChartSeries getSegmentedSeriesName(String prevaledSeriesName, List<DataColumn> columns, List<String> row, List<Integer> segmentedSeriesColumnIndexes, ChartViewCustomizerImpl chartViewCustomizer, ReportRenderState reportContext, DataColumnType overrideLabelType, ReportFormat reportFormat) throws RenderingPermissionException {
		try {
			// The finally block closes this profiler section on every exit, including early
			// returns and exceptions.
			Profiler.startSection("report", "ChartUtil:getSegmentedSeriesName");
			
			// With no segment columns the series is just the prevaled name, labelled by the
			// override type when given, otherwise HTML-encoded; a null name yields
			// ChartSeries.EMPTY.
			if(segmentedSeriesColumnIndexes == null || segmentedSeriesColumnIndexes.size() == 0) {
				if(prevaledSeriesName == null)
					return ChartSeries.EMPTY;

				final String label = overrideLabelType != null ? overrideLabelType.toDisplayValue(prevaledSeriesName, DisplayFormat.HTML_LEGEND_AND_CHROME, reportContext, reportFormat) : TextUtils.htmlEncode(prevaledSeriesName);
				return new ChartSeries(prevaledSeriesName, label, chartViewCustomizer);
			}
			
			StringBuilder seriesLabelBuilderRaw = new StringBuilder();
			StringBuilder seriesLabelBuilderLegend = new StringBuilder();
			// Holds the prevaled name first, then one display value per segment column, in column
			// order.
			List<String> prefatoryRows = new ArrayList<String>(); 			
			String avatarUrl = "";
			// The primary weight is never changed below, so it is always passed on as 0.
			long sortPrimaryWeight = 0l;
			double sortSecondaryWeight = 0.0;
			
			if(prevaledSeriesName != null) {
				prefatoryRows.add(prevaledSeriesName);
				seriesLabelBuilderRaw.append(prevaledSeriesName);
				seriesLabelBuilderLegend.append(TextUtils.htmlEncode(prevaledSeriesName));
			}
			
			// Stays true only if every segment raw value is empty; the prevaled name does not
			// count.
			boolean isEmpty = true;
			for(int colIndex=0; colIndex<segmentedSeriesColumnIndexes.size(); colIndex++) {				
				int seriesCellIndex = segmentedSeriesColumnIndexes.get(colIndex);
				DataColumn column = columns.get(seriesCellIndex);
				String rawValue = row.get(seriesCellIndex);
				
				if(StringUtils.isNotEmpty(rawValue))
					isEmpty = false;
				
				// Two renderings of each cell: one for the raw label and sort key, one in the
				// legend display format.
				String displayValue = column.toDisplayValue(rawValue, reportContext, ReportFormat.HTML);
				String displayValueLegend = column.toDisplayValueWithSpecificDisplayFormat(rawValue, DisplayFormat.HTML_LEGEND_AND_CHROME, reportContext, ReportFormat.HTML);
				
				// Only the first segment column supplies the avatar and the secondary sort weight;
				// later columns only extend the labels.
				if(colIndex == 0) {
					if(column.getType() == DataColumnType.USERNAME) {
						ApplicationUser appUser = AppUser.toApplicationUser(reportContext.getCurrentUser());
						AvatarCacheKey avatarKey = new AvatarCacheKey(appUser, rawValue);
						try {
							// On a cache miss the URL is fetched once, and an empty string is
							// stored when none is available, so later calls for the same key skip
							// the lookup.
							String avatarAbsoluteUrl = userAvatarUriCache.get(avatarKey);
							if(avatarAbsoluteUrl == null) {
								try {
									// The viewing user is passed with the profile user so the
									// avatar service resolves the URL for that viewer.
									ApplicationUser profileUser = AppUser.toApplicationUser(reportContext.getAppUserManager().getUserByKey(rawValue));
									avatarAbsoluteUrl = reportContext.getAvatarService().getAvatarAbsoluteURL(appUser, profileUser, Avatar.Size.SMALL).toString();								
								} catch(AvatarsDisabledException ade) { 	
									/* ignore */ 
								}
								
								if(avatarAbsoluteUrl == null)
									avatarAbsoluteUrl = "";
								
								userAvatarUriCache.put(avatarKey, avatarAbsoluteUrl);	
							}
							avatarUrl = avatarAbsoluteUrl;							
						} catch(SimpleCacheException sce) {
							// A cache failure is logged and avatarUrl keeps its previous value,
							// which is empty here because this runs only for the first column.
							logger.error("Got exception processing user avatar cache", sce);									
						}
					} else if(column.getType() == DataColumnType.PROJECT_NAME) {
						// A null project name skips the cache, which is keyed by the name, and
						// leaves the avatar empty.
						if(rawValue == null) {
							avatarUrl = "";
						} else {
							try {
								String avatarAbsoluteUrl = projectAvatarUriCache.get(rawValue);
								if(avatarAbsoluteUrl == null) {
									// When no project matches the name, the empty string is
									// cached, so an unknown name is looked up only once per cache
									// entry.
									Project project = reportContext.getProjectManager().getProjectObjByName(rawValue);
									if(project != null) {
										avatarAbsoluteUrl = reportContext.getAvatarService().getProjectAvatarAbsoluteURL(project, Avatar.Size.SMALL).toString();
									}	
									if(avatarAbsoluteUrl == null)
										avatarAbsoluteUrl = "";
									
									projectAvatarUriCache.put(rawValue, avatarAbsoluteUrl);
								}
								avatarUrl = avatarAbsoluteUrl;

							} catch(SimpleCacheException sce) {
								logger.error("Got exception processing project avatar", sce);									
							}
						}
					}
					
					// Status and priority columns order series by their ordinal from the sort
					// helper instead of by label.
					if(column.getType() == DataColumnType.STATUS) {
						sortSecondaryWeight = reportContext.getSortOrderHelper().mapStatusToOrdinal(rawValue);
					} else if(column.getType() == DataColumnType.PRIORITY) {
						sortSecondaryWeight = reportContext.getSortOrderHelper().mapPriorityToOrdinal(rawValue);
					}
				}
				
				// A separator precedes every value except the first one written; for example
				// prevaled "Open" with segments "Bug" and "High" gives "Open / Bug / High".
				if(colIndex > 0 || prevaledSeriesName != null) {
					seriesLabelBuilderRaw.append(" / ");
					seriesLabelBuilderLegend.append(TextUtils.htmlEncode(" / "));					
				}

				prefatoryRows.add(displayValue);
				seriesLabelBuilderRaw.append(displayValue);
				seriesLabelBuilderLegend.append(displayValueLegend);
			}
			
			// The raw label is passed twice, as the label and as a second string argument to
			// ChartSeries.
			String seriesLabel = seriesLabelBuilderRaw.toString();
			return new ChartSeries(prefatoryRows.toArray(new String[prefatoryRows.size()]), seriesLabel, 
					seriesLabelBuilderLegend.toString(), seriesLabel, sortSecondaryWeight, sortPrimaryWeight, avatarUrl,
					chartViewCustomizer, isEmpty);
		} finally {
			Profiler.endSection("report", "ChartUtil:getSegmentedSeriesName");
		}
	}

	/**
	 * Clamps to 0-255; for example 300 becomes 255 and -5 becomes 0.
	 */
	public static int limitColorComponent(int n) {
		return Math.max(Math.min(n, 255), 0);
	}
	
	/**
	 * Only Japanese, Chinese and Korean are checked with a sample string; any other language
	 * returns true without testing.
	 */
	public static boolean canRenderFontForLocale(Locale locale) {
		String fontCheckString = null;
		switch(AppUtil.mapLocaleToLanguage(locale)) {
		case JAPANESE:
			fontCheckString = "私の名刺です";
			break;
		case CHINESE:
			fontCheckString = "義禮説選";
			break;
		case KOREAN:
			fontCheckString = "나는";
			break;
		default:
			break;
		}
		
		if(fontCheckString == null)
			return true;

		// canDisplayUpTo returns -1 only when every character can be drawn, and both regular and
		// extra-large fonts must pass because they may come from different files.
		return ((regularFont.canDisplayUpTo(fontCheckString) == -1) && (extraLargeFont.canDisplayUpTo(fontCheckString) == -1));
	}

	/**
	 * True when at least one font file from the home directory was loaded.
	 */
	public static boolean isUsingAlternateFont() {
		return alternateFontInUse;
	}
}
