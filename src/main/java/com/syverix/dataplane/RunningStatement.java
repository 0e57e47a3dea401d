package com.syverix.dataplane;

import java.sql.SQLException;

/**
 * A statement running for a report request, tracked by the {@link ReportRequestState} so that it can be cancelled.
 * Running statements are kept in a sorted set, so they are comparable.
 */
public interface RunningStatement extends Comparable {

    String getLabel();

    void cancel() throws SQLException;
}
