// Stand-in for the host's API (Jira): OFBiz's static source of JDBC connections, served by the host's database.
package org.ofbiz.core.entity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

public class ConnectionFactory {
    private static volatile Function<String, Connection> connectionSource;

    private ConnectionFactory() {
    }

    // Start hook: host.JiraHost gives the JDBC source (helper name -> new connection).
    public static void setConnectionSource(Function<String, Connection> source) {
        connectionSource = source;
    }

    // Throws SQLException (undeclared, as the callers don't declare it) when no source is set
    // or the source has no connection for the helper.
    public static Connection getConnection(String helperName) {
        Function<String, Connection> source = connectionSource;
        if (source == null) {
            throw ConnectionFactory.<RuntimeException>sneakyThrow(new SQLException(
                    "No JDBC connection source set for helper '" + helperName + "'"));
        }
        Connection connection = source.apply(helperName);
        if (connection == null) {
            throw ConnectionFactory.<RuntimeException>sneakyThrow(new SQLException(
                    "No JDBC connection available for helper '" + helperName + "'"));
        }
        return connection;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
