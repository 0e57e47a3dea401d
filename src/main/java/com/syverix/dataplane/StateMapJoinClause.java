/*
 * Fixed join that first joins each PT item to its state map rows, states, [artdate] rows and the
 * distinct period ids of the date filter, then appends its fixed SQL; render ignores the date
 * range and anchor arguments.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.ParsedDateRange;

/**
 * Specialized fixed join which returns the date-spanned joins back to a date range
 */
public class StateMapJoinClause
    extends FixedJoinClause {
    public StateMapJoinClause(String sql) {
        super(sql);
    }

    @Override
    public String render(QueryTimePeriod timePeriod, ParsedDateRange parsedRange, String anchorDate, String sqlFilter) {
        return renderStateMap(timePeriod, sqlFilter);
    }

    public String renderStateMap(QueryTimePeriod timePeriod, String sqlFilter) {
        // Needs a PT alias in the enclosing query; a state map row with day -1 joins every date
        // row of its year and month.
        return "INNER JOIN [artstatemap] ASMQ ON ASMQ.issueid=PT.id " +
                "LEFT JOIN [artstate] AST ON AST.id=ASMQ.stateid " +
                "INNER JOIN [artdate] AD ON ASMQ.year=AD.year AND ASMQ.month=AD.month AND " +
                "(ASMQ.day=AD.joinday OR ASMQ.day=-1) " +
                    "INNER JOIN ( " + DateQueryUtil.selectDistinctDays(sqlFilter, timePeriod.getIdColumn()) + ") DMAP ON DMAP.id=AD.id " +
                    super.getSql();
    }
}
