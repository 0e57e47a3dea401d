/*
 * Binds a stored String at a given statement position through setString, passing the value as
 * stored.
 */
package com.syverix.dataplane;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StringParameter extends StatementParameter {
    private String value;

    public StringParameter(String value) {
        this.value = value;
    }

    @Override
    public void bind(PreparedStatement preparedStatement, int index) throws SQLException {
        preparedStatement.setString(index, value);
    }
}
