// Stand-in for the host (Jira): the host's settings, read from system properties.
package host;

import java.io.File;

/**
 * The settings of the host stand-in, as system properties with their defaults:
 * {@code jira.home} [target/jira-home], {@code jira.jdbc.url} [jdbc:postgresql://localhost:5432/jira],
 * {@code jira.jdbc.user} [jira], {@code jira.jdbc.password} [jira], {@code jira.port} [2990],
 * {@code jira.clustered} [false].
 */
public class HostSettings {
    private final File home;
    private final String jdbcUrl;
    private final String jdbcUser;
    private final String jdbcPassword;
    private final int port;
    private final boolean clustered;

    public HostSettings(File home, String jdbcUrl, String jdbcUser, String jdbcPassword, int port, boolean clustered) {
        this.home = home;
        this.jdbcUrl = jdbcUrl;
        this.jdbcUser = jdbcUser;
        this.jdbcPassword = jdbcPassword;
        this.port = port;
        this.clustered = clustered;
    }

    public static HostSettings fromSystemProperties() {
        return new HostSettings(new File(System.getProperty("jira.home", "target/jira-home")).getAbsoluteFile(),
                System.getProperty("jira.jdbc.url", "jdbc:postgresql://localhost:5432/jira"),
                System.getProperty("jira.jdbc.user", "jira"),
                System.getProperty("jira.jdbc.password", "jira"),
                Integer.parseInt(System.getProperty("jira.port", "2990")),
                Boolean.parseBoolean(System.getProperty("jira.clustered", "false")));
    }

    public File getHome() {
        return home;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getJdbcUser() {
        return jdbcUser;
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public int getPort() {
        return port;
    }

    public boolean isClustered() {
        return clustered;
    }
}
