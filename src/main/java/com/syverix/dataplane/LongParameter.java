/*
 * Binds a stored Long at a given statement position; setLong unboxes it, so it must be non-null.
 */
package com.syverix.dataplane;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LongParameter extends StatementParameter {
    private Long value;

    public LongParameter(Long value) {
        this.value = value;
    }

    @Override
    public void bind(PreparedStatement preparedStatement, int index) throws SQLException {
        preparedStatement.setLong(index, value);
    }
}
