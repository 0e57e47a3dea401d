/*
 * Turns report data views into a JFreeChart bar chart whose categories come from a label column
 * and whose bars come from series columns. render builds a category dataset from each view. The
 * first view creates the chart with its axes and renderer, and each later view is added to the
 * same plot as another dataset with its own bar renderer. Axis setup treats the chart element list
 * as parts to hide, and it uses the chart's width and height to size margins and tick labels.
 * After all views are added, range axis customization and any customizer line annotations are
 * applied, and cancellation is checked per view, per row and per category.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartAxisScale;
import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.chart.ChartException;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.chart.jfreechart.datasets.CategoryDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.labels.DataplaneCategoryItemLabelGenerator;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingBarRenderer;
import com.syverix.dataplane.chart.jfreechart.renderers.HintingStackedBarRenderer;
import com.syverix.dataplane.chart.jfreechart.tooltips.CategoryToolTipGeneratorWithOptionalSeries;
import com.syverix.dataplane.customizer.ChartAxisCustomizer;
import com.syverix.dataplane.customizer.ChartLineAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartShapeAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.RenderingPermissionException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.CategoryLineAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCategoryChart extends ChartStyler {

  /**
   * Fully transparent color that thinTickLabels uses to hide single category labels while their
   * space on the axis stays reserved.
   */
  private static final Color transparentColor = new Color(0, 0, 0, 0);
  private static final Logger logger = LoggerFactory.getLogger(AbstractCategoryChart.class);

  private ItemList datasets;
  private String title;
  private DataViewFormat format;
  private String domainAxisTitle;
  private String rangeAxisTitle;
  /**
   * Chart parts to hide: a part listed here is suppressed, so a part that is absent is shown.
   */
  private List<ChartElement> elements;
  private ReportFormat reportFormat;
  /**
   * Segment column indexes that createDataset appends across every series of every view, in order;
   * getColumnIndexes returns this list.
   */
  private List<Integer> seriesIndices;

  protected AbstractCategoryChart(ItemList datasets, DataViewFormat format, String title,
      String domainAxisTitle, String rangeAxisTitle, List<ChartElement> elements, int width, int height,
      ReportFormat reportFormat, ReportRenderState context) {

    super(context, width, height);

    this.datasets = datasets;
    this.format = format;
    this.title = title;
    this.domainAxisTitle = domainAxisTitle;
    this.rangeAxisTitle = rangeAxisTitle;
    this.elements = elements;
    this.reportFormat = reportFormat;

    seriesIndices = new ArrayList<>();

  }

  protected CategoryPlot getPlot() {

    return getChart().getCategoryPlot();
  }

  /**
   * Rotated views are drawn vertically; all others are drawn horizontally.
   */
  protected PlotOrientation getOrientation() {

    return format.isRotatedChart() ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
  }

  @Override
  @SneakyThrows
  public void render() {

    // An empty view list is rejected before any chart exists, because the steps after the loop
    // read the plot.
    if (!(this.datasets.getItems().size() > 0)) {
      throw new ChartException("At least one dataset must be specified in chart");
    }

    for (final ReportDataView dataset : this.datasets.getItems()) {

      // Cancellation is checked before each view, so a cancel takes effect between views.
      if (context.getDisplayOptions().isCanceled()) {
        logger.debug("buildChart canceled by user");
        throw new CanceledByUserException();
      }

      Profiler.startSection("report", "CategoryChart:createDataset");
      final CategoryDataset jfreeDataset = createDataset(dataset);
      Profiler.endSection("report", "CategoryChart:createDataset");
      logger.debug("Finished creating dataset");

      // Formatting is built per view, so each view's legend, percent and series style settings
      // apply only to its own bars.
      final ChartLabelFormatter labelFormatter = new ChartLabelFormatter(true, !dataset.isLegendVisible(),
          dataset.isPercentChart(), null, context, dataset.getSeriesStyles());

      final ChartFormats chartFormats = new ChartFormats(dataset.isShowZeros(), dataset.getFormat(), labelFormatter);

      // Only the first view creates the chart and configures the axes. Each later view becomes
      // another dataset on the same plot, so its axes follow the first view's settings.
      if (getChart() == null) {
        Profiler.startSection("report", "CategoryChart:createChart");
        createChart(jfreeDataset, chartFormats);
        Profiler.endSection("report", "CategoryChart:createChart");
      } else {
        addBarSeries(jfreeDataset, chartFormats);
      }
    }

    final ChartViewCustomizerImpl chartViewCustomizer = context.getRenderCustomizer().getChartViewCustomizer();
    final ChartAxisCustomizer axisCustomizer = chartViewCustomizer != null
        ? chartViewCustomizer.buildRangeAxisCustomizer() : null;
    final CategoryPlot plot = getPlot();
    // This runs even without a view customizer, in which case it is passed a null customizer.
    applyRangeCustomizer(plot.getRangeAxis(), axisCustomizer);

    if (chartViewCustomizer != null) {

      final CategoryAxis domainAxis = plot.getDomainAxis();
      final ValueAxis rangeAxis = plot.getRangeAxis();

      // Annotations span the categories of the plot's primary dataset, which the first view
      // created; its first and last column keys are the default ends of each line.
      final CategoryDataset plotDataSet = plot.getDataset();
      final List<?> columnKeys = plotDataSet.getColumnKeys();

      String fromCategory;
      String toCategory;

      if (columnKeys.size() > 0) {
        fromCategory = (String) columnKeys.get(0);
        toCategory = (String) columnKeys.get(columnKeys.size() - 1);
      } else {
        // With no categories there is nothing to anchor a line to, so annotations are skipped and
        // render returns.
        return;
      }

      // The default vertical extent is the range axis bounds as they stand now, after range
      // customization.
      double minRangeValue = rangeAxis.getLowerBound();
      double maxRangeValue = rangeAxis.getUpperBound();

      try {
        final List<ChartLineAnnotationCustomizer> annotationCustomizers = chartViewCustomizer
            .buildLineAnnotationCustomizers();

        for (ChartLineAnnotationCustomizer customizer : annotationCustomizers) {
          addLineAnnotation(customizer, fromCategory, toCategory, minRangeValue, maxRangeValue);
        }

      } catch (CustomizerException ce) {
        // Customizer failures surface as chart failures and carry only the message.
        throw new ChartException(ce.getMessage());
      }
    }
  }

  /**
   * Returns the category axis margin as the given maximum bar width divided by the plot length.
   * Example: a vertical plot 400 wide with 40 gives 0.1; a horizontal plot 300 high with 10
   * categories gives 40 / 430, about 0.093.
   */
  private float computeItemWidthRatio(CategoryPlot plot, int chartWidth, int chartHeight, int maxBarWidth) {

    AppUtil.verifyArgument(plot != null, "CategoryPlot is null");

    final int length = computeMinimumPlotLength(plot, plot.getOrientation() == PlotOrientation.VERTICAL ? chartWidth
        : chartHeight, plot.getOrientation() == PlotOrientation.VERTICAL);

    final float widthRatio = (float) maxBarWidth / (float) length;

    return widthRatio;
  }

  /**
   * Returns the length to lay the plot out on. Widths are kept, and the height of a horizontal
   * plot grows to fit its categories. Example: 5 categories and height 200 give max(130 + 5 * 30,
   * 200) = 280.
   */
  private int computeMinimumPlotLength(CategoryPlot plot, final int initialLength, boolean width) {

    AppUtil.verifyArgument(plot != null, "CategoryPlot is null");

    // get the orientation of the plot, width/height and max cell width
    if (width) {
      return initialLength;
    } else {
      PlotOrientation orientation = plot.getOrientation();
      if (orientation == PlotOrientation.HORIZONTAL) {
        final int defaultHeight = 130;
        final int count = plot.getCategories().size();
        final int multiplier = 1;
        final int maxBarWidth = 30;

        // Each category reserves 30 on top of a base of 130; the requested length wins when it is
        // larger.
        return Math.max(defaultHeight + (count * maxBarWidth * multiplier), initialLength);
      } else {

        return initialLength;
      }
    }
  }

  @Override
  public Dimension getSize() {

    // Before render creates the chart, the configured size is returned unchanged. After that, the
    // height may grow for a horizontal plot with many categories.
    int width = getWidth();
    int height = getHeight();
    final JFreeChart chart = getChart();
    if (chart != null) {
      width = computeMinimumPlotLength(chart.getCategoryPlot(), width, true);
      height = computeMinimumPlotLength(chart.getCategoryPlot(), height, false);
    }
    return new Dimension(width, height);
  }

  private CategoryDatasetWithReferences createReferences(ReportDataView dataset) {

    return new CategoryDatasetWithReferences(true, createSorter(dataset));
  }

  @SneakyThrows
  protected CategoryDataset createDataset(final ReportDataView dataset) {

    final List<List<String>> rows = dataset.getRows();
    final List<DataColumn> columns = dataset.getColumns();

    final CategoryDatasetWithReferences data = createReferences(dataset);
    for (int i = 0; i < dataset.getSeriesCount(); i++) {

      final int seriesColumnIndex = dataset.getSeriesColumnIndex(i);
      final DataColumn seriesColumn = dataset.getSeriesColumn(i);
      final Integer labelColumnIndex = dataset.getLabelColumnIndex(i);

      // Every series needs a category column; a null or negative index fails here before any row
      // is read.
      AppUtil.verifyArgument((labelColumnIndex != null && labelColumnIndex >= 0),
          "Invalid categoryColumnIndex: " + labelColumnIndex);

      final DataColumn categoryColumn = columns.get(labelColumnIndex);
      final DataColumnType columnType = categoryColumn.getType();

      List<Integer> segmentColumnIndexes = dataset.getSegmentColumnIndexes(i);

      if (segmentColumnIndexes != null) {

        // The segment columns of each series are appended to seriesIndices for getColumnIndexes.
        seriesIndices.addAll(segmentColumnIndexes);
      }

      final ColumnBinding columnBinding = dataset.getSeriesStyle(i);
      // This column is used to look up drilldown metadata: the series column, unless the series
      // style binds another column.
      DataColumn tracorColumn = seriesColumn;
      if (columnBinding != null && columnBinding.getColumn() != null) {

        tracorColumn = columnBinding.getColumn();
      }

      // Per-series collector that groups row values by category text, given the view's series
      // limit and the localized overflow category name.
      final CategoryCollection totals = new CategoryCollection(dataset.getSeriesLimit(),
          context.getText("com.syverix.dataplane.report.overflowCategory.name"), columnType);

      int key;
      AggregateRow item;

      for (int j = 0; j < rows.size(); j++) {
        final List<String> row = rows.get(j);

        if (context.getDisplayOptions().isCanceled()) {
          logger.debug("createDataset canceled by user");
          throw new CanceledByUserException();
        }

        final ChartSeries rowKey = dataset.getSeriesName(i, row);

        // Rows for which the view yields no series name are left out of this series.
        if (rowKey == null) {
          continue;
        }

        try {
          // Drilldown metadata is looked up by row position. When none exists and a separate
          // drilldown is required, a reference to that row position is generated instead.
          key = j;
          String drillDown = (String) dataset.getMetadata(key, tracorColumn, "drilldown");
          if (drillDown == null && separateDrilldownRequired) {
            drillDown = QueryResultSet.createRowReference(key);
          }

          // Category text is the label cell's display value in HTML format, whatever the report
          // format; it becomes the dataset column key.
          final String categoryText = categoryColumn.toDisplayValue(row.get(labelColumnIndex), context,
              ReportFormat.HTML);

          final Tally tally = dataset.getTally(i, row);

          // The value comes from the series cell and is parsed by parseNumberOrZero.
          item = new AggregateRow(rowKey, ReportValueFormatter.parseNumberOrZero(row.get(seriesColumnIndex)),
              drillDown, tally);

          totals.add(categoryText, item, context);

        } catch (RenderingPermissionException rpe) {
          // rows that may not be rendered are left out of the chart
        }
      }

      // A second pass copies each category's sorted items into the dataset, so items within a
      // category enter in the collector's sorted order.
      for (CategoryTotals total : totals) {

        if (context.getDisplayOptions().isCanceled()) {
          logger.debug("createDataset canceled by user");
          throw new CanceledByUserException();
        }

        for (AggregateRow sortedItem : total.sortedItems()) {

          // Each item's key becomes the dataset row key and the category name becomes the column
          // key; labels and tally are stored with the value.
          data.add(sortedItem.getSum(), sortedItem.getKey(), total.getName(), sortedItem.getLabels(),
              sortedItem.getTally());
        }
      }
    }

    return data;
  }

  /**
   * A dataset already on the plot, such as the one ChartFactory placed at index 0, gets its
   * renderer replaced at that index. A new dataset is appended at the next free index together
   * with its renderer, so each view keeps its own renderer.
   */
  private void setRendererForDataset(CategoryDataset jfreeDataset, CategoryItemRenderer renderer) {

    final CategoryPlot plot = getPlot();
    final int existingIndex = plot.indexOf(jfreeDataset);
    if (existingIndex >= 0) {
      plot.setRenderer(existingIndex, renderer);
    } else {
      final int newSeriesIndex = plot.getDatasetCount();
      plot.setDataset(newSeriesIndex, jfreeDataset);
      plot.setRenderer(newSeriesIndex, renderer);
    }
  }

  protected void configureBarRenderer(BarRenderer renderer, List<ChartSeries> rowKeys, ChartFormats chartFormats) {

    // Series styles start at index 0 and follow row key order.
    applySeriesStyles(renderer, 0, rowKeys, reportFormat, context);

    renderer.setDefaultToolTipGenerator(new CategoryToolTipGeneratorWithOptionalSeries(new CellBuilder(chartFormats)));

    final boolean labelled = chartFormats.isLabelled();

    if (labelled) {
      // Add data labels                    
      renderer.setDefaultItemLabelsVisible(true);
      renderer.setDefaultItemLabelGenerator(new DataplaneCategoryItemLabelGenerator(new CellBuilder(chartFormats)));

      renderer.setDefaultItemLabelFont(ChartUtil.getDefaultSmallerFont(reportFormat, context));

      final ItemLabelPosition itemLabelPosition = chartFormats.getViewFormat().isRotatedChart() ?

          //place label above bar in center of bar
          new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.BOTTOM_CENTER)
          :
          //place label to the right of bar
          new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT);

      // These positions are set as fallbacks for both positive and negative values, and JFreeChart
      // uses them when a label does not fit at its normal position.
      renderer.setPositiveItemLabelPositionFallback(itemLabelPosition);
      renderer.setNegativeItemLabelPositionFallback(itemLabelPosition);
    }

    if (context.hasDrilldown()) {
      // A drilldown URL generator is added only when the render state has drilldown.
      renderer.setDefaultItemURLGenerator(new DrilldownUrlGenerator(context));
    }
  }

  private void buildBarChart(final CategoryDataset jfreeDataset, final ChartFormats chartFormats) {

    addBarSeries(jfreeDataset, chartFormats);
  }

  private void addBarSeries(final CategoryDataset jfreeDataset, final ChartFormats chartFormats) {

    // Only the two non-stacked formats get side-by-side bars; every other format gets a stacked
    // renderer.
    switch (format) {
      case NON_STACKED_BAR_CHART:
      case VERTICAL_NON_STACKED_BAR_CHART:
        createBarRenderer(jfreeDataset, false, chartFormats);
        break;
      default:
        createBarRenderer(jfreeDataset, true, chartFormats);
        break;
    }
  }

  private void createBarRenderer(final CategoryDataset jfreeDataset, final boolean stacked,
      final ChartFormats chartFormats) {

    final boolean percentChart = chartFormats.getViewFormat().isPercentChart();

    // The percent flag is passed only to the stacked renderer.
    final AbstractCategoryItemRenderer renderer = stacked ? new HintingStackedBarRenderer(percentChart)
        : new HintingBarRenderer();

    configureBarRenderer((BarRenderer) renderer, getRowKeys(jfreeDataset), chartFormats);

    ((BarRenderer) renderer).setShadowVisible(false);
    ((BarRenderer) renderer).setBarPainter(new StandardBarPainter());
    ((BarRenderer) renderer).setDrawBarOutline(false);

    // Stacked charts get a wider gap between items, 0.3 against 0.1. Every bar is at least 1 long
    // and at most 10% of the available width.
    if (stacked) {
      ((BarRenderer) renderer).setItemMargin(0.3f);
    } else {
      ((BarRenderer) renderer).setItemMargin(0.1f);
    }
    ((BarRenderer) renderer).setMinimumBarLength(1);

    ((BarRenderer) renderer).setMaximumBarWidth(0.10f);

    // Percent axis formatting is applied only when the range axis title is not hidden. The cast
    // holds for the default axis and for a logarithmic one, since LogarithmicAxis extends
    // NumberAxis.
    if (percentChart && !elements.contains(ChartElement.RANGE_AXIS_TITLE)) {
      final NumberAxis rangeAxis = (NumberAxis) getPlot().getRangeAxis();
      configurePercentAxis(rangeAxis);
    }

    // Horizontal side-by-side bars get their labels outside the bar end, offset by 20.
    if ((getPlot().getOrientation() == PlotOrientation.HORIZONTAL) && !stacked) {

      ((BarRenderer) renderer).setDefaultPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3,
          TextAnchor.CENTER_RIGHT));
      ((BarRenderer) renderer).setItemLabelAnchorOffset(20);

    }

    setRendererForDataset(jfreeDataset, renderer);
  }

  /**
   * Collects the dataset's row keys in row order. Each key is cast to ChartSeries, so a dataset
   * with other row keys fails here.
   */
  protected List<ChartSeries> getRowKeys(final CategoryDataset jfreeDataset) {

    final List<ChartSeries> keys = new ArrayList<ChartSeries>(jfreeDataset.getRowCount());

    for (int i = 0; i < jfreeDataset.getRowCount(); i++) {
      keys.add((ChartSeries) jfreeDataset.getRowKey(i));
    }

    return keys;
  }

  /**
   *  Add a line annotation to the chart
   * @param customizer -- The customized line/annotation attributes
   * @param fromCategory -- The first category of data series
   * @param toCategory -- The last category of data series
   * @param minRangeValue -- The default start value on the range axis
   * @param maxRangeValue -- The default end value on the range axis
   */
  protected void addLineAnnotation(ChartShapeAnnotationCustomizer customizer,
      String fromCategory, String toCategory,
      double minRangeValue, double maxRangeValue) {

    // A customizer that reports itself incomplete adds nothing.
    if (!customizer.isComplete()) {
      return;
    }

    // Each bound set on the customizer replaces the matching default; unset bounds keep the span
    // of the primary dataset and the range axis.
    if (customizer.getDomainFrom() != null) {
      fromCategory = customizer.getDomainFrom();
    }

    if (customizer.getDomainTo() != null) {
      toCategory = customizer.getDomainTo();
    }

    if (customizer.getRangeFrom() != null) {
      minRangeValue = customizer.getRangeFrom();
    }

    if (customizer.getRangeTo() != null) {
      maxRangeValue = customizer.getRangeTo();
    }

    final Color lineColor = (customizer.getColor() != null)
        ? customizer.getColor() : ChartUtil.getDefaultAnnotationColor();

    final Stroke stroke = ChartUtil.getDefaultAnnotationStroke(customizer.getLineStyle(), customizer.getLineWidth());

    final CategoryLineAnnotation featureLine = new CategoryLineAnnotation(fromCategory, minRangeValue,
        toCategory, maxRangeValue,
        lineColor, stroke);

    getPlot().addAnnotation(featureLine);
  }

  /**
   * Sets up the category axis: either hidden entirely, or with tick labels and tick marks shown
   * unless elements hide them. The outer margins are then set from a bar width of 40.
   */
  protected void configureDomainAxis(final CategoryDataset dataset, final ChartAxisCustomizer axisCustomizer) {

    final CategoryPlot plot = getPlot();
    final PlotOrientation orientation = getOrientation();

    final CategoryAxis axis = plot.getDomainAxis();

    if (axisCustomizer != null && axisCustomizer.getName() != null) {

      axis.setLabel(axisCustomizer.getName());
    }

    // The category margin of 0.25 and the 30% label width limit apply whether or not the axis is
    // shown.
    axis.setAxisLineVisible(false);
    axis.setCategoryLabelPositionOffset(10);
    axis.setCategoryMargin(0.25);
    // percentage of total chart width that can be used for category labels                
    axis.setMaximumCategoryLabelWidthRatio(0.30f);

    if (elements.contains(ChartElement.DOMAIN_AXIS)) {

      axis.setVisible(false);

      // Drop two of the axis offsets, depending on the orientation
      final RectangleInsets orgOffset = plot.getAxisOffset();
      // Horizontal plots lose their top and bottom offsets, and others their left and right; the
      // other two are kept.
      if (orientation == PlotOrientation.HORIZONTAL) {
        plot.setAxisOffset(new RectangleInsets(0.0, orgOffset.getLeft(), 0.0, orgOffset.getRight()));
      } else {
        plot.setAxisOffset(new RectangleInsets(orgOffset.getTop(), 0.0, orgOffset.getBottom(), 0.0));
      }
    } else {

      if (!elements.contains(ChartElement.DOMAIN_AXIS_LABELS)) {

        axis.setTickLabelsVisible(true);

        // Add extra margins on the labels to avoid cut-off.
        axis.setTickLabelInsets(new RectangleInsets(10.0, 10.0, 10.0, 10.0));

        // Vertical plots rotate labels and shrink or thin them as the width per category falls:
        // under 23 a smaller font, under 21 vertical text, under 14 a very small font, under 10
        // thinning. Example: width 600 with 40 categories gives 15, so only the smaller font and
        // vertical text apply.
        if (plot.getOrientation() == PlotOrientation.VERTICAL) {

          axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

          final int columnCount = dataset.getColumnCount();
          // No categories counts as one, which avoids division by zero.
          final int categoryCount = columnCount == 0 ? 1 : columnCount;
          final int colwidth = getWidth() / categoryCount;
          if (colwidth < 23) {
            axis.setTickLabelFont(getChartUtil().getDefaultSmallFont(reportFormat, context));
          }
          if (colwidth < 21) {
            axis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
          }
          if (colwidth < 14) {
            axis.setTickLabelFont(getChartUtil().getDefaultVerySmallFont(reportFormat, context));
          }

          if (colwidth < 10) {

            thinTickLabels(axis, dataset, 10);
          }

        }
      } else {
        axis.setTickLabelsVisible(false);
      }

      if (!elements.contains(ChartElement.DOMAIN_AXIS_TICK_MARKS)) {

        // Major and minor tick marks point outward by 6 and not inward.
        axis.setTickMarksVisible(true);
        axis.setTickMarkInsideLength(0.0F);
        axis.setTickMarkOutsideLength(6.0F);
        axis.setMinorTickMarksVisible(true);
        axis.setMinorTickMarkInsideLength(0.0F);
        axis.setMinorTickMarkOutsideLength(6.0F);
      } else {
        axis.setTickMarksVisible(false);
        axis.setMinorTickMarksVisible(false);
      }
    }

    // The same margin is used at both ends, derived from a bar width of 40 through
    // computeItemWidthRatio.
    final float categoryMargin = computeItemWidthRatio(plot, getWidth(), getHeight(), 40);
    axis.setUpperMargin(categoryMargin);
    axis.setLowerMargin(categoryMargin);
  }

  /**
   * Hides labels so that at most about width / (minWidth * 1.25) remain, keeping every
   * ticksToDraw-th label from the first. Example: width 600 and minWidth 10 give 48 slots; 100
   * categories give ceil(100 / 48) = 3, so labels 0, 3, 6 and so on stay visible.
   */
  private void thinTickLabels(final CategoryAxis axis, final CategoryDataset dataset, final int minWidth) {

    // 1.25 below is padding between labels to make them look nicer.
    final double maxLabels = getWidth() / (minWidth * 1.25);
    final int ticksToDraw = (int) Math.ceil(dataset.getColumnCount() / maxLabels);
    for (int idx = 0; idx < dataset.getColumnCount(); idx++) {
      if (idx % ticksToDraw != 0) {
        axis.setTickLabelPaint(dataset.getColumnKey(idx), transparentColor);
      }
    }
  }

  /**
   * Sets up the value axis, switching to a logarithmic axis when the customizer asks for one, then
   * sets tick units, visibility and margins.
   */
  protected void configureRangeAxis(final CategoryDataset dataset, final ChartAxisCustomizer axisCustomizer) {

    final CategoryPlot plot = getPlot();
    final PlotOrientation orientation = getOrientation();

    NumberAxis axis = (NumberAxis) plot.getRangeAxis();

    if (axisCustomizer != null) {

      ValueAxis customAxis = null;

      if (axisCustomizer.getScale() == ChartAxisScale.LOG) {
        // The replacement log axis keeps the current label and accepts negative values. Later
        // settings go to it because axis is reassigned.
        customAxis = new LogarithmicAxis(axis.getLabel());
        ((LogarithmicAxis) customAxis).setAllowNegativesFlag(true);
        plot.setRangeAxis(customAxis);
        axis = (NumberAxis) customAxis;
      }

      if (axisCustomizer.getName() != null) {

        axis.setLabel(axisCustomizer.getName());
      }
    }

    axis.setStandardTickUnits(createTickUnits());
    axis.setAxisLineVisible(true);

    if (elements.contains(ChartElement.RANGE_AXIS)) {

      axis.setVisible(false);

      // Drop two of the axis offsets, depending on the orientation
      final RectangleInsets orgOffset = plot.getAxisOffset();
      // This mirrors the domain axis case: horizontal plots lose their left and right offsets
      // here, and others their top and bottom.
      if (orientation == PlotOrientation.HORIZONTAL) {
        plot.setAxisOffset(new RectangleInsets(orgOffset.getTop(), 0.0, orgOffset.getBottom(), 0.0));
      } else {
        plot.setAxisOffset(new RectangleInsets(0.0, orgOffset.getLeft(), 0.0, orgOffset.getRight()));
      }

    } else {

      if (!elements.contains(ChartElement.RANGE_AXIS_LABELS)) {
        axis.setTickLabelsVisible(true);
        axis.setTickLabelInsets(orientation == PlotOrientation.HORIZONTAL ? new RectangleInsets(10.0, 6.0, 10.0, 6.0)
            : new RectangleInsets(6.0, 10.0, 6.0, 10.0));
      } else {
        axis.setTickLabelsVisible(false);
      }

      if (!elements.contains(ChartElement.RANGE_AXIS_TICK_MARKS)) {

        axis.setTickMarksVisible(true);
        axis.setTickMarkInsideLength(0.0F);
        axis.setTickMarkOutsideLength(6.0F);
        axis.setMinorTickMarksVisible(false);

      } else {

        axis.setTickMarksVisible(false);
        axis.setMinorTickMarksVisible(false);
      }
    }

    // Leaves 10% headroom above the data and none below, and always keeps zero inside the range.
    axis.setUpperMargin(.1f);
    axis.setLowerMargin(0);
    axis.setAutoRangeIncludesZero(true);
  }

  /**
   * Creates the chart from the first view. Hidden elements drop the title and axis titles, and the
   * legend is off while tooltips are on.
   */
  protected void createChart(CategoryDataset jfreeDataset, final ChartFormats chartFormats) {

    final ChartViewCustomizerImpl chartViewCustomizer = context.getRenderCustomizer().getChartViewCustomizer();
    final ChartAxisCustomizer rangeAxisCustomizer = chartViewCustomizer != null
        ? chartViewCustomizer.buildRangeAxisCustomizer() : null;
    final ChartAxisCustomizer domainAxisCustomizer = chartViewCustomizer != null
        ? chartViewCustomizer.buildDomainAxisCustomizer() : null;

    final String title = !elements.contains(ChartElement.TITLE) ? this.title : null;
    final String domain = !elements.contains(ChartElement.DOMAIN_AXIS_TITLE) ? domainAxisTitle : null;
    final String range = !elements.contains(ChartElement.RANGE_AXIS_TITLE) ? rangeAxisTitle : null;

    logger.debug("Calling JFreeChart to construct chart");

    final JFreeChart chart = ChartFactory.createBarChart(title, domain, range, jfreeDataset, getOrientation(), false, true, false);

    applyTheme(chart, reportFormat);

    logger.debug("JFreeChart finished constructing chart");
    // The chart must be stored before the plot is read, because getPlot goes through getChart.
    setChart(chart);

    final CategoryPlot plot = getPlot();
    // Always place the range axis on the left
    plot.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);
    // Always place the category axis at the bottom
    plot.setDomainAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

    // The axes are configured before the renderer so that the percent setup in createBarRenderer
    // sees the final range axis, which may be logarithmic.
    configureRangeAxis(jfreeDataset, rangeAxisCustomizer);
    configureDomainAxis(jfreeDataset, domainAxisCustomizer);

    buildBarChart(jfreeDataset, chartFormats);

  }

  /**
   *
   * @return List of positional integers referring to the columns
   * found in the result set that are used by the segments of an AbstractCategoryChart.
   */
  @Override
  public List<Integer> getColumnIndexes() {

    // Returns the live list, not a copy, which fills as views are turned into datasets.
    return seriesIndices;
  }
}
