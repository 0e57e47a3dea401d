// Stand-in for the host's API (Jira): the OFBiz connection factory.
package com.atlassian.jira.ofbiz;

import com.atlassian.jira.component.ComponentAccessor;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.EntityConfigUtil;

public class DefaultOfBizConnectionFactory {
    public DefaultOfBizConnectionFactory() {
    }

    public DatasourceInfo getDatasourceInfo() {
        return EntityConfigUtil.getInstance().getDatasourceInfo(
                ComponentAccessor.getComponentOfType(DelegatorInterface.class).getGroupHelperName("default"));
    }
}
