package com.syverix.dataplane;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class can add a single parameter to a prepared statement
 */
public abstract class StatementParameter {
    /**
     * Binds one value at the given JDBC parameter index, which starts at 1.
     */
    public abstract void bind(PreparedStatement preparedStatement, int index) throws SQLException;
}
