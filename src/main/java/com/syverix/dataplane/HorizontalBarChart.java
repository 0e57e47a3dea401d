/*
 * Category bar chart that runs the shared chart setup and then, when the plot is horizontal,
 * widens the plot's right inset to 30 while keeping the other three insets.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;

import java.util.List;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.chart.ui.RectangleInsets;

public class HorizontalBarChart extends AbstractCategoryChart {
  
  public HorizontalBarChart(ItemList datasets, DataViewFormat format, String title,
      String domainAxisLabel, String rangeAxisLabel, List<ChartElement> elements, int width, int height, ReportFormat reportFormat,
      ReportRenderState context) {

    super(datasets, format, title, domainAxisLabel, rangeAxisLabel, elements, width, height, reportFormat, context);
  }

  @Override
  protected void createChart(final CategoryDataset dataset, final ChartFormats formats) {

    super.createChart(dataset, formats);
    
    final CategoryPlot plot = getPlot();
    // The plot is horizontal when the view format is not rotated; vertical plots keep the insets
    // from the shared setup.
    if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
      final RectangleInsets insets = plot.getInsets();
      // Only the right inset changes; the top, left and bottom are copied from the current insets.
      plot.setInsets(new RectangleInsets(insets.getTop(), insets.getLeft(), insets.getBottom(), 30.0));
    }
  }
}
