/*
 * Holds a double-typed cell value; getValue returns it boxed as a Double.
 */
package com.syverix.dataplane;

public class DoubleDataValue extends DataValue {

    public static String typeName = "double";

    private double value;

    public DoubleDataValue(int colId, long dataId, double value) {
        super(colId, dataId);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
