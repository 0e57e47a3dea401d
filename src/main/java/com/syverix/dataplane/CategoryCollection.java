/*
 * Groups aggregated rows into categories keyed by the raw category value and hands them out in
 * display order. add creates each category once, taking its display name and rank from the chart
 * view customizer when there is one. For priority, status and status-category columns it also
 * takes a numeric sort key from the sort order helper, then folds the row in. Each iterator call
 * re-sorts all categories. When a positive limit is exceeded, it merges the overflow into one
 * extra category named restName.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ChartCategoryCustomizer;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.util.DataColumnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CategoryCollection implements Iterable<CategoryTotals> {
    /**
     * Maps the raw category key to its totals. Entries are never removed, so each iteration starts
     * from the full set.
     */
    private Map<String, CategoryTotals> categories;
    /**
     * Result of the latest sort and limit, replaced on every iterator call and null until the
     * first one.
     */
    private List<CategoryTotals> sorted;
    /**
     * Maximum number of categories kept before the rest are merged; zero or less keeps them all.
     */
    private int limit;
    private String restName;
    private DataColumnType type;

    public CategoryCollection() {
        this(0, null, DataColumnType.TEXT);
    }

    public CategoryCollection(int limit, String restName, DataColumnType type) {
        this.categories = new HashMap<String, CategoryTotals>();
        this.sorted = null;
        this.limit = limit;
        this.restName = restName;
        this.type = type;
    }

    public void add(String key, AggregateRow row, ReportRenderState state) {
        CategoryTotals category = categories.get(key);
        if (category == null) {
            String name = key;
            int rank = 0;

            // Try to use category customizer for display name and rank.
            String sortKey = categoryLabel(key, state);
            ChartViewCustomizerImpl customizer = state.getRenderCustomizer().getChartViewCustomizer();

            if (customizer != null) {
                // Without a customizer, or when it gives a blank name or a null weight, the name
                // stays the raw key and the rank stays 0.
                ChartCategoryCustomizer catCust = customizer.buildCategoryCustomizer(key);
                String catName = catCust.getName();
                if (StringUtils.isNotBlank(catName))
                    name = catName;

                Integer catRank = catCust.getSortWeight();
                if (catRank != null)
                    rank = catRank;
            }

            category = new CategoryTotals(name, sortKey, rank);
            this.categories.put(key, category);
        }
        category.add(row);
    }

    private String categoryLabel(String key, ReportRenderState state) {
        // default, do no sorting
        String sortKey = "0";
        if (type == DataColumnType.PRIORITY)
            sortKey = Long.toString(state.getSortOrderHelper().mapPriorityToOrdinal(key, state.getCurrentUserLocaleString()));
        else if (type == DataColumnType.STATUS)
            sortKey = Long.toString(state.getSortOrderHelper().mapStatusToOrdinal(key, state.getCurrentUserLocaleString()));
        else if (type == DataColumnType.STATUS_CATEGORY)
            sortKey = Long.toString(state.getSortOrderHelper().mapStatusCategoryToOrdinal(key, state.getCurrentUserLocaleString()));
        return sortKey;
    }

    private ArrayList<CategoryTotals> values() {
        ArrayList<CategoryTotals> rows = new ArrayList<CategoryTotals>(categories.size());
        for (Map.Entry<String, CategoryTotals> entry : categories.entrySet()) {
            rows.add(entry.getValue());
        }

        return rows;
    }

    private void sortAndLimit(Comparator<CategoryTotals> sorter) {
        sorted = values();
        Collections.sort(sorted, sorter);

        int size = sorted.size();
        // Example: limit 3 with 5 categories keeps the first 3 and merges the rows of the last 2
        // into a rest category with rank 0 and sort key "0".
        if (limit > 0 && size > limit) {
            CategoryTotals restCategory = new CategoryTotals(restName);
            for (CategoryTotals restContainer : sorted.subList(limit, size)) {
                for (AggregateRow restRow : restContainer.toItemList()) {
                    restCategory.add(restRow);
                }
            }
            // The add goes through the view, so the rest category lands at position limit of the
            // backing list and the view then holds limit plus one entries.
            sorted = sorted.subList(0, limit);
            sorted.add(restCategory);
        }
    }

    private Iterator<CategoryTotals> iteratorByRank() {
        sortAndLimit(new CategoryOrderComparator());
        return sorted.iterator();
    }

    private Iterator<CategoryTotals> iteratorBySort(boolean ascending) {
        sortAndLimit(new DirectionalSortKeyComparator(ascending));
        return sorted.iterator();
    }

    /**
     * Status sorts by ascending sort key and priority by descending sort key, with rank compared
     * first in both. Every other type, status category included, sorts by rank, then by descending
     * sum.
     */
    public Iterator<CategoryTotals> iterator() {
        if (type == DataColumnType.STATUS)
            return iteratorBySort(true);
        if (type == DataColumnType.PRIORITY)
            return iteratorBySort(false);

        return iteratorByRank();
    }

}
