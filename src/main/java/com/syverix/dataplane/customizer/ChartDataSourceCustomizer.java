/*
 * Collects the column lists that feed a chart: series columns, each wrapped in a ColumnSpec with
 * its label and optional extras, and series segment columns. Every add method rejects a null
 * column with CustomizerSyntaxException before changing anything. The lists keep insertion order
 * and accept duplicates, and callers read them back through the getters.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ColumnBinding;
import com.syverix.dataplane.ColumnSpec;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains information required for specifying the data source of a chart.
 */
public class ChartDataSourceCustomizer {

    private List<ColumnSpec> seriesColumns = new ArrayList<ColumnSpec>();

    private List<DataColumn> seriesSegmentColumns = new ArrayList<DataColumn>();

    /**
     * Passes null as the issue count column; the column is checked here and again by the
     * three-argument overload.
     */
    public void addSeriesColumn(DataColumn column, String label) throws CustomizerSyntaxException {
        validateColumn(column);
        addSeriesColumn(column, label, null);
    }

    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn) throws CustomizerSyntaxException {
        validateColumn(column);
        seriesColumns.add(new ColumnSpec(column, label, issueCountColumn));
    }

    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn, ColumnBinding tooltipFormat) throws CustomizerSyntaxException {
        validateColumn(column);
        seriesColumns.add(new ColumnSpec(column, label, issueCountColumn, tooltipFormat));
    }

    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn, ColumnBinding tooltipFormat, DataColumnType labelType) throws CustomizerSyntaxException {
        validateColumn(column);
        seriesColumns.add(new ColumnSpec(column, label, issueCountColumn, tooltipFormat, labelType));
    }

    /**
     * Variant taking a DataViewFormat; it passes null for the label type. The five-argument
     * overload with DataColumnType has the same arity, so a bare null as fifth argument is
     * ambiguous at compile time.
     */
    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn, ColumnBinding tooltipFormat, DataViewFormat format) throws CustomizerSyntaxException {
        validateColumn(column);
        seriesColumns.add(new ColumnSpec(column, label, issueCountColumn, tooltipFormat, format, null));
    }

    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn, ColumnBinding tooltipFormat, DataViewFormat format, DataColumnType labelType, DataColumn categoryColumn) throws CustomizerSyntaxException {
        validateColumn(column);
        seriesColumns.add(new ColumnSpec(column, label, issueCountColumn, tooltipFormat, format, labelType, categoryColumn));
    }

    /**
     * Clears only the series columns; segment columns added earlier stay.
     */
    public void removeSeriesColumns() {
        seriesColumns.clear();
    }

    /**
     * All columns are validated before any is added, so one null in the list throws and leaves the
     * segment list unchanged; e.g. [a, null, b] adds nothing.
     */
    public void addSeriesSegmentColumns(List<DataColumn> columns) throws CustomizerSyntaxException {
        for (DataColumn column : columns) {
            validateColumn(column);
        }
        seriesSegmentColumns.addAll(columns);
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this customizer's
     * state; the segment getter behaves the same way.
     */
    public List<ColumnSpec> getSeriesColumns() {
        return seriesColumns;
    }

    public List<DataColumn> getSeriesSegmentColumns() {
        return seriesSegmentColumns;
    }

    private void validateColumn(DataColumn column) throws CustomizerSyntaxException {
        if (column == null) throw new CustomizerSyntaxException("The specified column must not be null");
    }

}
