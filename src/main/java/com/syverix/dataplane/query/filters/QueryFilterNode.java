/*
 * Base type for a node in a filter tree, tagged with a leaf operator or a combining operator.
 */
package com.syverix.dataplane.query.filters;

public abstract class QueryFilterNode {
    public enum Operator {
        LEAF,
        AND,
        OR,
        EXCEPT
    }

    public Operator operator;
    public QueryFilterNode(Operator operator) {
        this.operator = operator;
    }
}
