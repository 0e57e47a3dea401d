/*
 * Holds the ordered elements placed in one dashboard column together with the column's width
 * category, and maps that category to a CSS class name.
 */
package com.syverix.dataplane.util.dashboard;

import java.util.ArrayList;
import java.util.List;

public class DashboardColumn {
    private DashboardColumnSize size;
    private List<DashboardElement> elements;

    public DashboardColumn(DashboardColumnSize size) {
        this.size = size;
        elements = new ArrayList<>();
    }

    public void addElement(int index, DashboardElement element) {
        // Inserts at the given position and shifts later elements along; an index outside 0..size
        // throws IndexOutOfBoundsException.
        elements.add(index, element);
    }

    public void addElement(DashboardElement element) {
        elements.add(element);
    }

    public DashboardColumnSize getSize() {
        return size;
    }

    public List<DashboardElement> getElements() {
        // Returns the internal list itself, so changes made by callers affect this column.
        return elements;
    }

    public String getCssClass() {
        switch (this.size) {
            case S33:
                return "col33";
            case S50:
                return "col50";
            case S66:
                return "col66";
            default:
                return "col100";
        }
    }

    public int getNumGadgets() {
        return this.elements.size();
    }
}
