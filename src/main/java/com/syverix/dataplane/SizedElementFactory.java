package com.syverix.dataplane;

import com.syverix.dataplane.util.dashboard.DashboardColumnSize;
import com.syverix.dataplane.util.dashboard.DashboardElement;

import java.util.Map;

/**
 * Gadget factory that is aware of the column it is being placed in,
 * so it can generate a gadget of the proper size.
 */
public abstract class SizedElementFactory extends GadgetElementFactory
{
    public SizedElementFactory()
    {
    }

    @Override
    public DashboardElement createElement(final ColumnLayout columnLayout, final Map<String,String> params)
    {
        DashboardColumnSize size = columnLayout.getColumn().getSize();

        // 80% of the body width
        int width = (int) ((float) columnLayout.getWidth() * 80. / 100.);
        // Column sizes not listed keep the full 80 percent width.
        switch (size)
        {
            case S33:
                // Example: a body of 1000 gives 800, and S33 gives 266 wide, 177 high.
                width /= 3;
                break;
            case S66:
                width = width * 2 / 3;
                break;
            case S50:
                width /= 2;
                break;

        }

        // Height is always two thirds of the width, using integer division.
        int height = width * 2 / 3;

        return createSizedElement(columnLayout, params, width, height);
    }

    public abstract DashboardElement createSizedElement(final ColumnLayout columnLayout, final Map<String,String> params, final int width, final int height);
}
