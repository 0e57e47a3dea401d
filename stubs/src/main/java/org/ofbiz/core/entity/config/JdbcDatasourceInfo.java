// Stand-in for the host's API (Jira): the JDBC settings of an OFBiz datasource.
package org.ofbiz.core.entity.config;

public class JdbcDatasourceInfo {
    private final String uri;
    private final String driverClassName;
    private final String username;
    private final String password;
    private final ConnectionPoolInfo connectionPoolInfo;

    public JdbcDatasourceInfo(String uri, String driverClassName, String username, String password,
            ConnectionPoolInfo connectionPoolInfo) {
        this.uri = uri;
        this.driverClassName = driverClassName;
        this.username = username;
        this.password = password;
        this.connectionPoolInfo = connectionPoolInfo;
    }

    public String getUri() {
        return uri;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public ConnectionPoolInfo getConnectionPoolInfo() {
        return connectionPoolInfo;
    }
}
