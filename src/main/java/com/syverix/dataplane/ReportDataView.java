/*
 * Declares only accessors over report results for renderers. They cover the output format and
 * display flags, canonical column names, columns and string rows. They also cover per-series
 * lookups such as the series column, count column, label and segment column indexes, sort order,
 * name and tally, each addressed by a series index.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.InvalidDateColumnException;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public interface ReportDataView {
  public DataViewFormat getFormat();
  public boolean isLegendVisible();
  public boolean isPercentChart();
  public List<String> getCanonicalColumnNames();
  public List<DataColumn> getColumns();
  public List<List<String>> getRows();
  public ColumnBinding getSeriesStyle(int index);
  public List<ColumnBinding> getSeriesStyles();
  /**
   * Declares InvalidDateColumnException, so callers turning an integer column value into a
   * Calendar for a client time zone and period must handle it.
   */
  public Calendar getCalendar(int value, TimeZone clientTimeZone, QueryTimePeriod timePeriod) throws InvalidDateColumnException;
  public Object getMetadata(int rowIndex, DataColumn column, String key);
  public int getSeriesCount();
  public DataColumn getSeriesColumn(int seriesIndex);
  public Integer getSeriesColumnIndex(int seriesIndex);
  public DataColumn getCountColumn(int seriesIndex);
  public Integer getLabelColumnIndex(int seriesIndex);
  public List<Integer> getSegmentColumnIndexes(int seriesIndex);
  public DataColumnSortOrder getSortOrder(int seriesIndex);
  public ChartSeries getSeriesName(int seriesIndex, List<String> row);
  public ChartSeries getSeriesName(int seriesIndex, List<String> row, boolean nullIfBlank);
  public Tally getTally(int seriesIndex, List<String> row);
  public int getSeriesLimit();
  public boolean isShowZeros();
}
