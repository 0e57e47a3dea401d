// Stand-in for the host's API (Jira): an OFBiz datasource (name, field type such as "postgres72", schema, JDBC settings).
package org.ofbiz.core.entity.config;

public class DatasourceInfo {
    private final String name;
    private final String fieldTypeName;
    private final String schemaName;
    private final JdbcDatasourceInfo jdbcDatasource;

    public DatasourceInfo(String name, String fieldTypeName, String schemaName, JdbcDatasourceInfo jdbcDatasource) {
        this.name = name;
        this.fieldTypeName = fieldTypeName;
        this.schemaName = schemaName;
        this.jdbcDatasource = jdbcDatasource;
    }

    public String getName() {
        return name;
    }

    public String getFieldTypeName() {
        return fieldTypeName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public JdbcDatasourceInfo getJdbcDatasource() {
        return jdbcDatasource;
    }
}
