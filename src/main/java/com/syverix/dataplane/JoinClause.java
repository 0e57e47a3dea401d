package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles joins on a particular query
 */
public abstract class JoinClause {
    /**
     * Render the join to a full SQL string
     *
     * @param timePeriod the time period to join on
     * @param anchorDate the anchor date to join on
     * @param sqlFilter the filter for the subquery join
     * @return the constructed sql string
     */
    public abstract String render(QueryTimePeriod timePeriod, ParsedDateRange parsedRange, String anchorDate, String sqlFilter);

    /**
     * Retrieves the synthetic custom field ID
     *
     * @return the synthetic custom field ID
     */
    public Long getSyntheticCustomFieldId() {
        // Null by default: this join has no synthetic custom field.
        return null;
    }

    /**
     * Retrieves the underlying datacolumn type
     *
     * @return the data column type
     */
    public DataColumnType getType() {
        // Null by default: no underlying column type.
        return null;
    }

    /**
     * A new empty list on each call, since the base join has no columns.
     */
    public List<QueryColumn> getColumns() {
        return new ArrayList<QueryColumn>();
    }
}
