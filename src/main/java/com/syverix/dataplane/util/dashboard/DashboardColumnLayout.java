/*
 * Enumerates the supported column arrangements, each fixing the count and width categories of its
 * columns in left-to-right order, and derives a CSS class from the constant name.
 */
package com.syverix.dataplane.util.dashboard;

import java.util.Arrays;
import java.util.List;

public enum DashboardColumnLayout {
    D100(DashboardColumnSize.S100),
    D50_D50 (DashboardColumnSize.S50, DashboardColumnSize.S50),
    D33_D66 (DashboardColumnSize.S33, DashboardColumnSize.S66),
    D66_D33 (DashboardColumnSize.S66, DashboardColumnSize.S33),
    D33_D33_D33 (DashboardColumnSize.S33, DashboardColumnSize.S33, DashboardColumnSize.S33);

    private List<DashboardColumnSize> sizes;

    DashboardColumnLayout(DashboardColumnSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public int getNumColumns() {
        return this.sizes.size();
    }

    public String getCssClass() {
        // For example, D33_D66 yields "layout-d33-d66".
        return "layout-" + this.name().toLowerCase().replaceAll("_", "-");
    }

    public DashboardColumnSize getSizeOfColumn(int index) {
        // Valid indexes run from 0 to getNumColumns() - 1, so D100 accepts only 0.
        if ((index < 0) || (index >= getNumColumns()))
            throw new IllegalArgumentException("Column index " + index + " exceeds number of columns in dashboard");

        return this.sizes.get(index);
    }
}
