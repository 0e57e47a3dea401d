/*
 * Resolves Jira's default entity helper group once at construction and caches two datasource
 * descriptions, from which it answers pool size, schema name and field type name. Connections are
 * requested from OfBiz by that group name on each call.
 */
package com.syverix.dataplane.database;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;

import java.sql.Connection;

import org.ofbiz.core.entity.ConnectionFactory;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.EntityConfigUtil;
import org.ofbiz.core.entity.config.JdbcDatasourceInfo;
import org.springframework.stereotype.Component;

/**
 * A class for accessing connection factory related
 * system calls.  This encapsulates and simplifies access
 * to the OFBiz DefaultOfBizConnectionFactory
 * and ComponentAccessor.
 */
@Component
public class OfBizConnectionFactoryAccessor {
  /**
   * Helper name of the "default" group; it keys both the JDBC datasource lookup and every
   * connection request.
   */
  private String groupName;
  private JdbcDatasourceInfo jdbcDatasourceInfo;
  private DatasourceInfo datasourceInfo;

  public OfBizConnectionFactoryAccessor() {
    groupName = ComponentAccessor.getComponentOfType(DelegatorInterface.class)
        .getGroupHelperName("default");
    jdbcDatasourceInfo = EntityConfigUtil.getInstance()
        .getDatasourceInfo(groupName).getJdbcDatasource();
    // Schema name and field type come from this separate default factory's datasource info, not
    // from the group lookup above.
    datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
  }

  public JdbcDatasourceInfo getJdbcDataSourceInfo() {
    return this.jdbcDatasourceInfo;
  }

  public String getDefaultSchemaName() {
    return this.datasourceInfo.getSchemaName();
  }

  public String getFieldTypeName() {
    return this.datasourceInfo.getFieldTypeName();
  }

  /**
   * Every call asks OfBiz for a connection of the cached group, and nothing here closes it.
   */
  public Connection getConnection() {
    return ConnectionFactory.getConnection(groupName);
  }
}
