// Stand-in for the host's API (Jira): OFBiz entity configuration, answering from the datasources the start registers.
package org.ofbiz.core.entity.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityConfigUtil {
    private static final EntityConfigUtil INSTANCE = new EntityConfigUtil();

    private final Map<String, DatasourceInfo> datasources = new ConcurrentHashMap<>();

    private EntityConfigUtil() {
    }

    public static EntityConfigUtil getInstance() {
        return INSTANCE;
    }

    // Start hook: host.JiraHost registers the host database's datasource under its name.
    public static void registerDatasourceInfo(DatasourceInfo info) {
        INSTANCE.datasources.put(info.getName(), info);
    }

    public DatasourceInfo getDatasourceInfo(String name) {
        DatasourceInfo info = name == null ? null : datasources.get(name);
        if (info == null) {
            throw new IllegalStateException("No datasource registered under the name '" + name + "'");
        }
        return info;
    }
}
