/*
 * Holds a date-typed cell value as the placeholder string "[DATE:" + group + "]" rather than a
 * date; getValue returns that string.
 */
package com.syverix.dataplane;

public class DateDataValue extends DataValue {

    public static String typeName = "date";

    private String placeholder;

    public DateDataValue(int colId, long dataId, String group) {
        super(colId, dataId);
        placeholder = "[DATE:" + group + "]";
    }

    @Override
    public Object getValue() {
        return placeholder;
    }
}
