// Stand-in for the host (Jira): the host's database, on PostgreSQL.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.ofbiz.core.entity.ConnectionFactory;
import org.ofbiz.core.entity.config.ConnectionPoolInfo;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.EntityConfigUtil;
import org.ofbiz.core.entity.config.JdbcDatasourceInfo;

/**
 * Jira's database: connections to the configured PostgreSQL database, and the Jira tables the
 * plug-in reads, created when absent from {@code host/jira-schema.sql}.
 */
public class HostDatabase {
    /** The OfBiz helper (datasource) name of the host's one database. */
    public static final String HELPER_NAME = "defaultDS";
    /** The host's schema scripts: Jira's issue data, its users, groups and settings, its saved filters, its dashboards. */
    private static final String[] SCHEMAS = {"/host/jira-schema.sql", "/host/users-schema.sql", "/host/search-schema.sql",
        "/host/dashboard-schema.sql"};
    private static final int POOL_SIZE = 20;
    private final HostSettings settings;

    public HostDatabase(HostSettings settings) {
        this.settings = settings;
        EntityConfigUtil.registerDatasourceInfo(new DatasourceInfo(HELPER_NAME, "postgres72", "public",
                new JdbcDatasourceInfo(settings.getJdbcUrl(), "org.postgresql.Driver", settings.getJdbcUser(),
                        settings.getJdbcPassword(), new ConnectionPoolInfo(POOL_SIZE))));
        ConnectionFactory.setConnectionSource(helperName -> {
            try {
                return getConnection();
            } catch (SQLException e) {
                throw new IllegalStateException("No connection to the host's database", e);
            }
        });
    }

    /**
     * Each call opens a new connection, which the caller must close; Jira's OfBiz datasource hands
     * out pooled connections instead.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(settings.getJdbcUrl(), settings.getJdbcUser(), settings.getJdbcPassword());
    }

    /** Runs the host's schema scripts, whose statements create the tables only when absent. */
    public void createHostTables() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            for (String schema : SCHEMAS) {
                try (InputStream in = HostDatabase.class.getResourceAsStream(schema)) {
                    if (in != null) {
                        statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot open the host's database " + settings.getJdbcUrl(), e);
        }
    }
}
