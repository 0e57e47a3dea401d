/*
 * Models a dashboard as a fixed set of columns derived from a DashboardColumnLayout. The
 * constructor creates one DashboardColumn per layout column, sized by the layout, and elements are
 * then added to a column chosen by index. The gadget count is the sum over all columns.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.dashboard.DashboardColumn;
import com.syverix.dataplane.util.dashboard.DashboardColumnLayout;
import com.syverix.dataplane.util.dashboard.DashboardElement;

import java.util.ArrayList;
import java.util.List;

public class DashboardLayoutModel {
    private String id;
    private String name;
    private DashboardColumnLayout layout;
    private List<DashboardColumn> columns;

    public DashboardLayoutModel(String id, String name, DashboardColumnLayout layout) {
        this.id = id;
        this.name = name;
        this.layout = layout;
        // The list is filled with exactly getNumColumns() columns, so column i here matches column
        // i of the layout.
        this.columns = new ArrayList<DashboardColumn>(layout.getNumColumns());
        for (int i = 0; i < layout.getNumColumns(); ++i) {
            this.columns.add(new DashboardColumn(layout.getSizeOfColumn(i)));
        }
    }

    public List<DashboardColumn> getColumns() {
        return this.columns;
    }

    public void addElement(int columnNum, DashboardElement element) {
        // This checks against the list size through AppUtil.verifyIndex, while getColumn checks
        // against the layout and throws IllegalArgumentException. Both bounds agree while the list
        // keeps its constructed size.
        AppUtil.verifyIndex(columnNum >= 0 && columnNum < this.columns.size(), "Invalid column index: " + columnNum);
        this.columns.get(columnNum).addElement(element);
    }

    public DashboardColumnLayout getLayout() {
        return this.layout;
    }

    public DashboardColumn getColumn(int columnNum) {
        if (columnNum < 0 || columnNum >= layout.getNumColumns()) {
            throw new IllegalArgumentException("Column index " + columnNum + " does not exist");
        }

        return this.columns.get(columnNum);
    }

    /**
     * Adds up getNumGadgets() of each column, giving 0 for a layout with no columns.
     */
    public int getGadgetCount() {
        int numGadgets = 0;

        for (DashboardColumn column : this.columns) {
            numGadgets += column.getNumGadgets();
        }

        return numGadgets;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
