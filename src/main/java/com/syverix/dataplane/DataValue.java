package com.syverix.dataplane;

/**
 * A value spooled into a temporary table: the row id (rid) of the query, the id of the issue or entry, and the value.
 */
public abstract class DataValue {

    private int rid;

    private long id;

    public DataValue(int rid, long id) {
        this.rid = rid;
        this.id = id;
    }

    public int getRid() {
        return rid;
    }

    public long getId() {
        return id;
    }

    public abstract Object getValue();
}
