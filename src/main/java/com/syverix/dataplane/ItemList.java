package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of report data views for whole or indexed access.
 */
public class ItemList {
    private List<ReportDataView> items;

    public ItemList() {
        this.items = new ArrayList<>();
    }

    public ItemList(List<ReportDataView> items) {
        // Stores the caller's list itself, not a copy.
        this.items = items;
    }

    public List<ReportDataView> getItems() {
        return items;
    }

    public ReportDataView getItem(int index) {
        return items.get(index);
    }
}
