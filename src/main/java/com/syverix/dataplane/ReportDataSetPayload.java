/*
 * Pairs a report data set transport with a QueryResultSet so both travel as one value. Both fields
 * are set only in the constructor.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.rest.transport.ReportDataSetTransport;

public class ReportDataSetPayload {
    private ReportDataSetTransport dataSetTransport;
    private QueryResultSet resultSet;

    public ReportDataSetPayload(ReportDataSetTransport dataSetTransport, QueryResultSet resultSet) {
        this.dataSetTransport = dataSetTransport;
        this.resultSet = resultSet;
    }

    public ReportDataSetTransport getDataSetTransport() {
        return dataSetTransport;
    }

    public QueryResultSet getResultSet() {
        return resultSet;
    }
}
