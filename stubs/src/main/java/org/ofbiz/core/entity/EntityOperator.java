// Stand-in for the host's API (Jira): OFBiz comparison and join operators.
package org.ofbiz.core.entity;

public class EntityOperator {
    public static final EntityOperator EQUALS = new EntityOperator("=");
    public static final EntityOperator IN = new EntityOperator("IN");
    public static final EntityOperator AND = new EntityOperator("AND");

    private final String code;

    private EntityOperator(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
