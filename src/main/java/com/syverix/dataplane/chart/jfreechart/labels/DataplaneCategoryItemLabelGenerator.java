/*
 * Turns one cell of a category dataset into its chart label. The cell builder makes a tooltip item
 * from the dataset, row and column, and the chart options of the builder's context format that
 * item into the label text.
 */
package com.syverix.dataplane.chart.jfreechart.labels;

import com.syverix.dataplane.CellBuilder;
import com.syverix.dataplane.TooltipItem;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * Labels the items of a category chart with the report's label formats.
 */
public class DataplaneCategoryItemLabelGenerator extends StandardCategoryItemLabelGenerator {

    private static final long serialVersionUID = 30291847561029L;

    private CellBuilder cellBuilder;

    public DataplaneCategoryItemLabelGenerator(CellBuilder cellBuilder) {
        this.cellBuilder = cellBuilder;
    }

    @Override
    public String generateLabel(CategoryDataset dataset, int row, int column) {
        // A null dataset fails here, before the cell builder is reached.
        if (dataset == null) {
            throw new IllegalArgumentException();
        }

        TooltipItem item = cellBuilder.createCell(dataset, row, column);

        return cellBuilder.getContext().getChartOptions().formatLabel(item);
    }
}
