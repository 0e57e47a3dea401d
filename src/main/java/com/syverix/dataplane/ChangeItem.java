/*
 * Value object naming a changed field by its field type and field name. equals and hashCode
 * compare both parts null-safely, so instances work as keys in hash maps and sets.
 */
package com.syverix.dataplane;

/**
 * Identifies a field changed by a changegroup: its field type ("jira" or "custom") and its name.
 */
public class ChangeItem
{
    private final String fieldType;
    private final String field;

    public ChangeItem(String fieldType, String field)
    {
        this.fieldType = fieldType;
        this.field = field;
    }

    public String getFieldType()
    {
        return fieldType;
    }

    public String getField()
    {
        return field;
    }

    /**
     * Returns the same value as getField.
     */
    public String getFieldName()
    {
        return field;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangeItem that = (ChangeItem) o;
        // Two nulls count as equal for either part, so two items with a null fieldType and the
        // same field are equal.
        return (fieldType != null ? fieldType.equals(that.fieldType) : that.fieldType == null)
            && (field != null ? field.equals(that.field) : that.field == null);
    }

    @Override
    public int hashCode()
    {
        int result = fieldType != null ? fieldType.hashCode() : 0;
        // Each part is folded in with the usual 31 multiplier, and a null part contributes 0.
        result = 31 * result + (field != null ? field.hashCode() : 0);
        return result;
    }
}
