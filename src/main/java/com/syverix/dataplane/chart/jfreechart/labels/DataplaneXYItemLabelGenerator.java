/*
 * Turns one item of an XY dataset into its chart label. The item builder builds a tooltip item
 * from the dataset, series and item index, and the chart options of the builder's config format
 * that item into the label text.
 */
package com.syverix.dataplane.chart.jfreechart.labels;

import com.syverix.dataplane.TooltipItem;
import com.syverix.dataplane.TooltipItemBuilder;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Labels the items of a time chart with the report's label formats.
 */
public class DataplaneXYItemLabelGenerator extends StandardXYItemLabelGenerator {

    private static final long serialVersionUID = 48102938475612L;

    private TooltipItemBuilder itemBuilder;

    public DataplaneXYItemLabelGenerator(TooltipItemBuilder itemBuilder) {
        this.itemBuilder = itemBuilder;
    }

    @Override
    public String generateLabel(XYDataset dataset, int series, int item) {
        // A null dataset is rejected here, before the item builder sees it.
        if (dataset == null) {
            throw new IllegalArgumentException();
        }

        TooltipItem tooltipItem = itemBuilder.buildEntry(dataset, series, item);

        return itemBuilder.getConfig().getChartOptions().formatLabel(tooltipItem);
    }
}
