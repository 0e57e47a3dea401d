// Stand-in for the host's API (Jira): an OFBiz row (entity name and field values) handed out by the host.
package org.ofbiz.core.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, ?> fields) {
        this.entityName = entityName;
        this.fields = new LinkedHashMap<String, Object>(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    @Override
    public String toString() {
        return "[GenericValue:" + entityName + "]" + fields;
    }
}
