/*
 * DataColumn whose display format is always HTML_MAIN_TABLE, whatever the superclass would report.
 */
package com.syverix.dataplane.util;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class HtmlDataColumn extends DataColumn {

    public HtmlDataColumn(String name, DataColumnType type) {
        // Defaults to a visible column with no sort column name, ascending sort and no drilldown
        // link.
        this(name, type, false, null, DataColumnSortOrder.ASCENDING, false);
    }

    public HtmlDataColumn(String name, DataColumnType type, boolean hidden, String sortColumnName,
            DataColumnSortOrder defaultSortOrder, Boolean renderDrilldownLink) {
        super(name, type, hidden, sortColumnName, defaultSortOrder, renderDrilldownLink);
    }

    @Override
    public DisplayFormat getDisplayFormat() {
        return DisplayFormat.HTML_MAIN_TABLE;
    }
}
