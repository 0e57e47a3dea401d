package com.syverix.dataplane.chart.jfreechart.datasets;

import com.syverix.dataplane.ItemLookup;
import com.syverix.dataplane.Tally;

import java.util.List;

import org.jfree.chart.util.TableOrder;
import org.jfree.data.category.CategoryToPieDataset;

/**
 * One pie of a {@link CategoryDatasetWithReferences}: a row or column of the
 * category dataset, whose sections keep the drilldown references and tallies
 * of their cells.
 */
public class CategoryToPieDatasetWithReferences extends CategoryToPieDataset implements ItemLookup {

    private static final long serialVersionUID = 80012398712345L;

    private CategoryDatasetWithReferences source;

    public CategoryToPieDatasetWithReferences(CategoryDatasetWithReferences source, TableOrder extract, int index) {
        super(source, extract, index);
        this.source = source;
    }

    /**
     * @return the key of the row or column this pie is extracted from
     */
    public Comparable getCategoryKey() {
        if (getExtractType() == TableOrder.BY_ROW) {
            return source.getRowKey(getExtractIndex());
        }
        return source.getColumnKey(getExtractIndex());
    }

    @Override
    public List<String> getLabels(Comparable aKey) {
        if (getExtractType() == TableOrder.BY_ROW) {
            return source.getReferences(getCategoryKey(), aKey);
        }
        return source.getReferences(aKey, getCategoryKey());
    }

    @Override
    public Tally getItemReference(Comparable aKey) {
        if (getExtractType() == TableOrder.BY_ROW) {
            return source.getTally(aKey, getCategoryKey());
        }
        return source.getTally(getCategoryKey(), aKey);
    }
}
