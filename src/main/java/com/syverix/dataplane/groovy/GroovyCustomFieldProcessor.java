/*
 * Contract for turning a custom field's value into a string, with a declared result column type.
 */
package com.syverix.dataplane.groovy;

import com.syverix.dataplane.util.DataColumnType;

public interface GroovyCustomFieldProcessor {
    DataColumnType getType();
    String processCustomField(long id, String customFieldKey, Object fieldValue, Object parentEntity, String format);
}
