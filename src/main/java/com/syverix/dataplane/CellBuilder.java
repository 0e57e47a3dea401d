/*
 * Turns one cell of a category dataset into a TooltipItem carrying the cell's formatted value, its
 * share of the column total and its tally count.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.jfreechart.datasets.CategoryDatasetWithReferences;

import org.jfree.data.DataUtils;
import org.jfree.data.category.CategoryDataset;

public class CellBuilder {

    private ChartFormats context;

    public CellBuilder(ChartFormats context) {
        this.context = context;
    }

    public ChartFormats getContext() {
        return context;
    }

    public TooltipItem createCell(CategoryDataset dataset, int row, int col) {
        double percentOfColumn = 0.0;

        String colKey = dataset.getColumnKey(col).toString();
        String seriesKey = dataset.getRowKey(row).toString();
        Number value = dataset.getValue(row, col);
        // A null value shows as "-" and keeps a percent of 0.
        String valueStr = "-";
        if (value != null) {
            valueStr = context.getNumberFormat().format(value);

            // The column share is computed only when isDateOnly is true. For value 5 in a column
            // totalling 20, it is 0.25.
            if (context.isDateOnly()) {
                double colTotal = DataUtils.calculateColumnTotal(dataset, col);
                percentOfColumn = value.doubleValue() / colTotal;
            }
        }
        // A cell without a tally gets a count of 0.
        Tally cellTally = lookupCellGroup(dataset, row, col);
        long tempTally = 0;
        if(cellTally != null)
             tempTally = cellTally.getValue();

        return new TooltipItem(row, colKey, seriesKey, valueStr, percentOfColumn, tempTally);
    }

    private Tally lookupCellGroup(CategoryDataset dataset, int row, int col) {
        // The dataset must be a CategoryDatasetWithReferences, otherwise the cast throws
        // ClassCastException. The tally lookup takes the column key first, then the row key.
        CategoryDatasetWithReferences dataset2 = (CategoryDatasetWithReferences)dataset;
        Comparable dataKey = dataset.getRowKey(row);
        Comparable sampleRef = dataset.getColumnKey(col);
        return dataset2.getTally(sampleRef, dataKey);
    }

}
