/*
 * Builds category chart tooltip text: a CellBuilder creates a TooltipItem for the dataset cell,
 * and the chart options from the builder's context format it into the label.
 */
package com.syverix.dataplane.chart.jfreechart.tooltips;

import com.syverix.dataplane.CellBuilder;
import com.syverix.dataplane.TooltipItem;

import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;

public class CategoryToolTipGeneratorWithOptionalSeries extends StandardCategoryToolTipGenerator {

    private static final long serialVersionUID = 9612341115145L;

    private CellBuilder categoryItemGenerator;

    public CategoryToolTipGeneratorWithOptionalSeries(CellBuilder categoryItemGenerator) {
        this.categoryItemGenerator = categoryItemGenerator;
    }

    @Override
    public String generateLabelString(CategoryDataset dataset, int row, int column) {
        // A null dataset fails fast with IllegalArgumentException before the builder is reached.
        if (dataset == null) {
            throw new IllegalArgumentException();
        }

        TooltipItem item = categoryItemGenerator.createCell(dataset, row, column);

        return categoryItemGenerator.getContext().getChartOptions().formatLabel(item);
    }
}
