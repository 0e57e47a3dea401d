/*
 * Wraps a query result matrix as a chart data view, with a list of series definitions that each
 * point at columns of that matrix by index. The static buildSeries turns a result set's series
 * columns of one chosen format into such definitions. getSeriesFormats lists which formats occur,
 * so a caller can build one view per format. At construction, a historical chart looks up the
 * positions of its day, week, month, quarter and year columns once. getCalendar then reuses those
 * positions for each row. The per-series getters read from the definitions and resolve indexes
 * against the matrix.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.InvalidDateColumnException;
import com.syverix.dataplane.util.RenderingPermissionException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ChartReportView implements ReportDataView {
   private String title;
   private Matrix matrix;
   private List<SeriesDefinition> series;
   private DataViewFormat format;
   private boolean legendVisible;
   private boolean percentChart;
   private ReportRenderState services;
   private ReportFormat reportFormat;
   private int dayIndex;
   private int weekIndex;
   private int monthIndex;
   private int quarterIndex;
   private int yearIndex;
   private int maxSeries;
   private boolean showZeros;

   /**
    * Column indexes for one series, all relative to the matrix of the view that holds it. Only the
    * style and format can change after construction.
    */
   public static class SeriesDefinition {
      private String title;
      private Integer seriesColumnIndex;
      private Integer countColumnIndex;
      private Integer labelColumnIndex;
      private List<Integer> segmentColumnIndexes;
      private ColumnBinding style;
      private DataViewFormat format;
      private DataColumnType columnType;

      /**
       * Same as the full constructor with no column type.
       */
      public SeriesDefinition(String title, Integer seriesColumnIndex, Integer labelColumnIndex, Integer countColumnIndex,
            List<Integer> segmentColumnIndexes) {
         this(title, seriesColumnIndex, labelColumnIndex, countColumnIndex, segmentColumnIndexes, null);
      }

      public SeriesDefinition(String title, Integer seriesColumnIndex, Integer labelColumnIndex, Integer countColumnIndex,
            List<Integer> segmentColumnIndexes, DataColumnType columnType) {
         // The series column index must be non-negative, because every series getter of the view
         // resolves it against the matrix.
         AppUtil.verifyIndex(seriesColumnIndex >= 0, "Invalid series column index");
         this.title = title;
         this.seriesColumnIndex = seriesColumnIndex;
         // A null or negative label index falls back to the series column. For example, (series 3,
         // label -1) stores label 3.
         this.labelColumnIndex = labelColumnIndex != null && labelColumnIndex >= 0 ? labelColumnIndex : seriesColumnIndex;
         this.countColumnIndex = countColumnIndex;
         // A null segment list becomes an empty one, so callers can iterate it without a null
         // check.
         this.segmentColumnIndexes = segmentColumnIndexes != null ? segmentColumnIndexes : new ArrayList<Integer>();
         this.style = ColumnBinding.EMPTY;
         this.format = null;
         this.columnType = columnType;
      }

      public String getTitle() {
         return title;
      }

      public Integer getSeriesColumnIndex() {
         return seriesColumnIndex;
      }

      public Integer getCountColumnIndex() {
         return countColumnIndex;
      }

      public Integer getLabelColumnIndex() {
         return labelColumnIndex;
      }

      public List<Integer> getSegmentColumnIndexes() {
         return segmentColumnIndexes;
      }

      /**
       * Sets the source of a series point's style
       * @param style The series' style binding
       */
      public void setStyle(ColumnBinding style) {
         this.style = style;
      }

      public ColumnBinding getStyle() {
         return style;
      }

      public void setFormat(DataViewFormat format) {
         this.format = format;
      }

      public DataColumnType getColumnType() {
         return columnType;
      }
   }

   /**
    * Reconstructs the list of series based on a query result set.
    * @param results Results to get the series information from.
    * @param rc Report context object.
    * @param desiredFormat Desired data view format.
    * @param defaultFormat Default data view format.
    * @return the list of series in the query result set.
    */
   public static List<ChartReportView.SeriesDefinition> buildSeries(QueryResultSet results, ReportContext2 rc, DataViewFormat desiredFormat, DataViewFormat defaultFormat) {
      // Column positions come from the primary result's matrix, so each index in the built
      // definitions is only valid against that matrix.
      Matrix m = results.getPrimaryQueryResult().getMatrix();
      List<ColumnSpec> seriesColumns = results.getSeriesColumns();
      List<DataColumn> segmentColumns = results.getSeriesSegmentColumns();
      List<ChartReportView.SeriesDefinition> seriesDefs = new ArrayList<ChartReportView.SeriesDefinition>();
      List<Integer> segmentColumnIndexes = new ArrayList<Integer>();
      // One segment index list is built and handed to every definition, so all series returned by
      // one call share the same list object.
      for (DataColumn c : segmentColumns)
         segmentColumnIndexes.add(m.getIndexOfColumn(c));
      // Each series column becomes at most one definition, in the order of the result set's series
      // columns.
      for (ColumnSpec seriesColumn : seriesColumns) {
         DataViewFormat format = seriesColumn.getFormat();
         if (format == null)
            format = defaultFormat;

         // A column with no format of its own counts as defaultFormat. Formats are compared by
         // reference, and columns of other formats are skipped. A later call with another
         // desiredFormat picks those up.
         if (format != desiredFormat)
            continue;

         String label;
         // The label comes from the column's own label if it has one. Otherwise it is null when a
         // count column exists, and otherwise the user-facing name of the key column.
         if (seriesColumn.getLabel() != null) {
            label = seriesColumn.getLabel();
         } else if (seriesColumn.getSecondaryColumn() != null) {
            // The label is left null when a secondary column is present
            label = null;
         } else {
            label = results.getUserNameForColumn(seriesColumn.getKeyColumn(), rc);
         }

         DataColumn countColumn = seriesColumn.getSecondaryColumn();
         // Arguments are passed in constructor order (title, series, label, count). So the value
         // column becomes the label index, which getTally later parses as the count.
         ChartReportView.SeriesDefinition s = new ChartReportView.SeriesDefinition(label, m.getIndexOfColumn(seriesColumn.getKeyColumn()),
                 m.getIndexOfColumn(seriesColumn.getValueColumn()),
                 countColumn != null ? m.getIndexOfColumn(countColumn) : null, segmentColumnIndexes, seriesColumn.getType());
         if (seriesColumn.getSortOrder() != null)
            s.setStyle(seriesColumn.getSortOrder());
         // Only an explicit column format is stored. The defaultFormat substituted above stays out
         // of the definition.
         if (seriesColumn.getFormat() != null)
            s.setFormat(seriesColumn.getFormat());
         seriesDefs.add(s);
      }

      return seriesDefs;
   }

   /**
    * Collects the distinct data view formats used by the series columns of a result set.
    * @param results Results to use.
    * @param rc Report context object.
    * @param defaultFormat Default data view format.
    * @return List of data view formats, or only the default format if there are none.
    */
   public static List<DataViewFormat> getSeriesFormats(QueryResultSet results, ReportContext2 rc, DataViewFormat defaultFormat) {
      // Formats are kept distinct, in the order they first appear. For example, column formats
      // (null, F, null) with default D give [D, F].
      List<DataViewFormat> formats = new ArrayList<DataViewFormat>();
      List<ColumnSpec> seriesColumns = results.getSeriesColumns();
      for (ColumnSpec seriesColumn : seriesColumns) {
         DataViewFormat format = seriesColumn.getFormat();
         if (format == null)
            format = defaultFormat;

         if (!formats.contains(format))
            formats.add(format);
      }

      // With no series columns the result is never empty: it holds just the default format.
      if (formats.size() == 0)
         formats.add(defaultFormat);

      return formats;
   }

   /**
    * The series list is kept as given (or replaced by a new list when null), and addSeries appends
    * to it.
    */
   public ChartReportView(String title, Matrix matrix, List<SeriesDefinition> series, DataViewFormat format, boolean legendVisible,
         boolean percentChart, ReportRenderState services, ReportFormat reportFormat, int maxSeries, boolean showZeros) {
      this.title = title;
      this.matrix = matrix;
      this.series = series != null ? series : new ArrayList<SeriesDefinition>();
      this.format = format;
      this.legendVisible = legendVisible;
      this.percentChart = percentChart;
      this.services = services;
      this.maxSeries = maxSeries;
      this.reportFormat = reportFormat;
      this.showZeros = showZeros;
      // format must already be assigned here, because getFormat() reads the field. Time column
      // lookup happens only for a historical chart with a matrix.
      if (matrix != null && getFormat().isHistoricalChart()) {
         // indexOf yields -1 for any time column the matrix lacks, which matches the value used
         // when no lookup happens.
         List<String> canonicalNames = getCanonicalColumnNames();
         dayIndex = canonicalNames.indexOf("day");
         weekIndex = canonicalNames.indexOf("weekofyear");
         monthIndex = canonicalNames.indexOf("month");
         quarterIndex = canonicalNames.indexOf("quarter");
         yearIndex = canonicalNames.indexOf("year");
      } else {
         dayIndex = -1;
         weekIndex = -1;
         monthIndex = -1;
         quarterIndex = -1;
         yearIndex = -1;
      }
   }

   public List<SeriesDefinition> getSeries() {
      return series;
   }

   public String getTitle() {
      return title;
   }

   @Override
   public DataViewFormat getFormat() {
      return format;
   }

   @Override
   public boolean isLegendVisible() {
      return legendVisible;
   }

   @Override
   public boolean isPercentChart() {
      // Either the flag given at construction or the format itself can make the chart a percent
      // chart.
      return percentChart || format.isPercentChart();
   }

   public void setLegendVisible(boolean legendVisible) {
      this.legendVisible = legendVisible;
   }

   @Override
   public List<DataColumn> getColumns() {
      return matrix.getColumns();
   }

   @Override
   public List<List<String>> getRows() {
      return matrix.getResultRows();
   }

   @Override
   public List<String> getCanonicalColumnNames() {
      return DataColumn.getCanonicalNames(getColumns());
   }

   @Override
   public Calendar getCalendar(int row, TimeZone timeZone, QueryTimePeriod timePeriod) throws InvalidDateColumnException {
      // The five time column positions found at construction are passed through, so the calendar
      // is built from this row's cells.
      return CalendarPeriods.calendarFromMatrixRow(timeZone, timePeriod, matrix, row, yearIndex, monthIndex, dayIndex, quarterIndex, weekIndex);
   }

   @Override
   public Object getMetadata(int row, DataColumn column, String key) {
      return matrix.getMetadata(row, column, key);
   }

   public DataColumn getColumnByIndex(int index) {
      return matrix.getColumnByIndex(index);
   }

   public void addSeries(ChartReportView.SeriesDefinition seriesDefinition) {
      series.add(seriesDefinition);
   }

   @Override
   public int getSeriesCount() {
      return series.size();
   }

   @Override
   public DataColumn getSeriesColumn(int index) {
      return matrix.getColumnByIndex(getSeriesColumnIndex(index));
   }

   @Override
   public Integer getSeriesColumnIndex(int index) {
      return series.get(index).getSeriesColumnIndex();
   }

   public Integer getCountColumnIndex(int index) {
      return series.get(index).getLabelColumnIndex();
   }

   @Override
   public DataColumn getCountColumn(int index) {
      return getColumnByIndex(getCountColumnIndex(index));
   }

   @Override
   public ColumnBinding getSeriesStyle(int index) {
      return series.get(index).getStyle();
   }

   @Override
   public List<ColumnBinding> getSeriesStyles() {
      List<ColumnBinding> ret = new ArrayList<ColumnBinding>();
      for (ChartReportView.SeriesDefinition sd : series) {
         ret.add(sd.getStyle());
      }
      return ret;
   }

   @Override
   public List<Integer> getSegmentColumnIndexes(int index) {
      return series.get(index).getSegmentColumnIndexes();
   }

   @Override
   public Integer getLabelColumnIndex(int index) {
      return series.get(index).getCountColumnIndex();
   }

   @Override
   public DataColumnSortOrder getSortOrder(int index) {
      // ASCENDING is the fallback when the index is out of range, the series has no segments, or
      // the first segment index is past the last column.
      DataColumnSortOrder sortOrder = DataColumnSortOrder.ASCENDING;
      if (index < getSeriesCount()) {
         List<Integer> segmentIndexes = getSegmentColumnIndexes(index);
         if (0 < segmentIndexes.size()) {
            List<DataColumn> columns = getColumns();
            int c = segmentIndexes.get(0);
            // Only the first segment column decides the order, through that column's own default
            // sort order.
            if (c < columns.size())
               sortOrder = getColumnByIndex(c).getDefaultSortOrder();
         }
      }
      return sortOrder;
   }

   @Override
   public ChartSeries getSeriesName(int index, List<String> row, boolean appendCount)  {
      try {
         ChartSeries result;

         ChartReportView.SeriesDefinition sd = series.get(index);
         Integer countColumnIndex = sd.getCountColumnIndex();
         List<Integer> segmentIndexes = sd.getSegmentColumnIndexes();
         List<Integer> finalSegmentIndexes;
         // With appendCount and a count column, the count index is put in front of the segments.
         // For example, count 4 and segments [2, 3] give [4, 2, 3]. Otherwise the segment list is
         // used as it stands.
         if (!appendCount || countColumnIndex == null)
            finalSegmentIndexes = segmentIndexes;
         else {
            finalSegmentIndexes = new ArrayList<Integer>();
            finalSegmentIndexes.add(countColumnIndex);
            if (segmentIndexes != null)
               finalSegmentIndexes.addAll(segmentIndexes);
         }

         // The customizer is looked up by the view's title, not the series title, so all series of
         // one view share it.
         ChartViewCustomizerImpl customCustomizer = services.getRenderCustomizer().getChartViewCustomizer(getTitle());
         result = services.getChartUtil().getSegmentedSeriesName(sd.getTitle(), matrix.getColumns(), row,
               finalSegmentIndexes,
               customCustomizer, services,
               sd.getColumnType(), reportFormat);

         return result;
      }
      catch(RenderingPermissionException e)
      {
         // No name when the series may not be rendered
         return null;
      }
   }

   @Override
   public ChartSeries getSeriesName(int index, List<String> row)  {
      return getSeriesName(index, row, false);
   }

   @Override
   public Tally getTally(int index, List<String> row) {
      // The label index is checked here because it is used directly as a position in the row.
      Integer label = series.get(index).getLabelColumnIndex();
      if (label == null || label < 0)
         throw new IllegalArgumentException("Bad issue count column index: " + label);

      long count = 0;
      try {
         // A cell that is not a whole number, such as "" or "3.5", leaves the count at 0 rather
         // than failing.
         count = Long.parseLong(row.get(label));
      } catch (NumberFormatException nfe) {
         // No value for count
      }

      return new Tally(count);
   }

   @Override
   public int getSeriesLimit() {
      return maxSeries;
   }

   @Override
   public boolean isShowZeros() {
      return showZeros;
   }
}
