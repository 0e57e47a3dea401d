/*
 * Builds XY chart tooltip text: a TooltipItemBuilder turns the series and item indexes into a
 * TooltipItem, and the chart options from the builder's config format it into the label.
 */
package com.syverix.dataplane.chart.jfreechart.tooltips;

import com.syverix.dataplane.TooltipItem;
import com.syverix.dataplane.TooltipItemBuilder;

import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class XYToolTipGeneratorWithOptionalSeries extends StandardXYToolTipGenerator {

    private static final long serialVersionUID = 400019312341L;

    private TooltipItemBuilder xyItemGenerator;

    public XYToolTipGeneratorWithOptionalSeries(TooltipItemBuilder xyItemGenerator) {
        this.xyItemGenerator = xyItemGenerator;
    }

    @Override
    public String generateLabelString(XYDataset dataset, int series, int item) {
        // A null dataset is rejected with IllegalArgumentException before the builder is called.
        if (dataset == null) {
            throw new IllegalArgumentException();
        }

        TooltipItem tooltipItem = xyItemGenerator.buildEntry(dataset, series, item);

        return xyItemGenerator.getConfig().getChartOptions().formatLabel(tooltipItem);
    }
}
