/*
 * Builds the same time-based XY chart as its parent, then sets the plot's series rendering order
 * to forward, so series are drawn in index order and later ones paint over earlier ones.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;

import java.util.List;

import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.data.xy.XYDataset;

public class ForwardOrderXyChart extends ReportHistoricalChart {

  public ForwardOrderXyChart(ItemList datasets, DataViewFormat format, QueryTimePeriod timePeriod, String title,
      String domainAxisLabel, String rangeAxisLabel, List<ChartElement> elements, int width, int height,
      ReportFormat reportFormat, ReportRenderState context) {

    super(datasets, format, timePeriod, title, domainAxisLabel, rangeAxisLabel, elements, width, height,
        reportFormat, context);
  }

  @Override
  protected void initChart(final XYDataset dataset, final ChartFormats chartFormats) {

    // The parent setup runs first, so the order is set on the plot it configured.
    super.initChart(dataset, chartFormats);
    getPlot().setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
  }
}
