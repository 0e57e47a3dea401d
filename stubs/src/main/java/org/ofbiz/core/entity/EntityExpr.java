// Stand-in for the host's API (Jira): OFBiz condition comparing a field with a value (field OP value).
package org.ofbiz.core.entity;

public class EntityExpr extends EntityCondition {
    private final String field;
    private final EntityOperator operator;
    private final Object value;

    public EntityExpr(String field, EntityOperator operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public EntityOperator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + " " + operator + " " + value;
    }
}
