package com.syverix.dataplane;

import com.syverix.dataplane.util.dashboard.DashboardColumn;

/**
 * Initialization parameters for a dashboard element: its column and the
 * width and height of the dashboard body.
 */
public class ColumnLayout
{
    private DashboardColumn column;
    private int width;
    private int height;

    public ColumnLayout(final DashboardColumn column, final int width, final int height)
    {
        // Width is the full dashboard body width. SizedElementFactory takes a share of it
        // according to the column size.
        this.column = column;
        this.width = width;
        this.height = height;
    }

    public DashboardColumn getColumn()
    {
        return column;
    }

    public int getWidth()
    {
        return width;
    }
}
