/*
 * Builds pie chart tooltip text by collecting a TooltipItem for one section and handing it to a
 * ChartLabelFormatter. buildItem gathers the section index, the source category name, the key, the
 * formatted value, its share of the dataset total and a count read from the dataset's item
 * reference. Any dataset that does not implement ItemLookup makes label generation throw. The
 * formatter's default tooltip format and its number and percent formats are also passed to the
 * base generator.
 */
package com.syverix.dataplane.chart.jfreechart.tooltips;

import com.syverix.dataplane.ChartLabelFormatter;
import com.syverix.dataplane.Tally;
import com.syverix.dataplane.ItemLookup;
import com.syverix.dataplane.TooltipItem;
import com.syverix.dataplane.chart.jfreechart.datasets.CategoryToPieDatasetWithReferences;

import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.general.PieDataset;

public class DataplanePieToolTipGenerator extends StandardPieToolTipGenerator {

    private static final long serialVersionUID = 50188299591991234L;

    private ChartLabelFormatter tooltipFormatter;

    public DataplanePieToolTipGenerator(ChartLabelFormatter tooltipFormatter) {
        super(tooltipFormatter.getDefaultTooltipFormat(), tooltipFormatter.getNumberFormat(), tooltipFormatter.getPercentFormat());
        this.tooltipFormatter = tooltipFormatter;
    }

    @Override
    protected String generateSectionLabel(PieDataset dataset, Comparable key) {
        if (dataset == null) {
            throw new IllegalArgumentException();
        }

        TooltipItem item = buildItem(dataset, key);

        return tooltipFormatter.formatLabel(item);
    }

    private Tally findCounter(PieDataset dataset, Comparable key) {
        if (dataset instanceof ItemLookup) {
            return ((ItemLookup) dataset).getItemReference(key);
        }

        throw new IllegalArgumentException("dataset was not of a recognized type");
    }

    private String getCategoryName(PieDataset dataset) {
        if (dataset instanceof CategoryToPieDatasetWithReferences) {
            return ((CategoryToPieDatasetWithReferences) dataset).getCategoryKey().toString();
        } else {
            // A dataset without a category key gets "-" as its category name.
            return "-";
        }
    }

    protected TooltipItem buildItem(PieDataset dataset, Comparable key) {
        double fraction = 0;

        String categoryName = getCategoryName(dataset);
        String keyStr = key.toString();

        // The total is recomputed over the whole dataset for every tooltip.
        double total = DatasetUtils.calculatePieDatasetTotal(dataset);
        String percentValueStr;
        Number item = dataset.getValue(key);

        if (item != null) {
            percentValueStr = tooltipFormatter.getNumberFormat().format(item);
            double value = item.doubleValue();
            // Zero, negative or missing values keep fraction 0; for example, a value of 25 out of
            // a total of 200 gives 0.125.
            if (value > 0) {
                fraction = value / total;
            }
        } else {
            // A missing value shows "-" instead of a formatted number.
            percentValueStr = "-";
        }

        Tally itemReference = findCounter(dataset, key);
        // A null reference counts as 0.
        long counterValue = (itemReference != null) ? itemReference.getValue() : 0;

        return new TooltipItem(dataset.getIndex(key), categoryName, keyStr, percentValueStr, fraction, counterValue);
    }
}
