// Stand-in for the host's API (Jira): settings of a JDBC datasource's connection pool.
package org.ofbiz.core.entity.config;

public class ConnectionPoolInfo {
    private final int maxSize;

    public ConnectionPoolInfo(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
