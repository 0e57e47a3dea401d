/*
 * Loads values for single-value custom field types whose values can be rebuilt straight from the
 * stored database value. supportsType accepts an AbstractSingleFieldType only when hasMethod
 * reports neither getValueFromIssue overload for its class. getValues reads the raw rows through
 * fetchValuesByIssue and converts the first raw value of each issue with the type's
 * getObjectFromDbValue, called by reflection. It returns null instead of a map when the storage
 * kind or the conversion method cannot be found.
 */
package com.syverix.dataplane;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class SingleFieldValueLoader extends AbstractFieldValueLoader<AbstractSingleFieldType> {

    private final static Logger logger = LoggerFactory.getLogger(SingleFieldValueLoader.class);

    public SingleFieldValueLoader(OfBizDelegator delegator) {
        super(delegator);
    }

    @Override
    protected boolean supportsType(CustomFieldType cfType) {
        if (!(cfType instanceof AbstractSingleFieldType))
            return false;

        // Make sure it doesn't override getValueFromIssue

        Class<?> sfTypeClass = cfType.getClass();

        // Both overloads, (CustomField, Issue) and (CustomField, Long, String), are checked, and
        // the type is rejected if either is reported.
        if (ReflectionUtils.hasMethod(sfTypeClass, AbstractSingleFieldType.class,
                                      "getValueFromIssue", CustomField.class, Issue.class))
            return false;

        return !ReflectionUtils
                .hasMethod(sfTypeClass, AbstractSingleFieldType.class, "getValueFromIssue",
                           CustomField.class, Long.class, String.class);
    }

    @Override
    public Map<Long, Object> getValues(CustomField cf, AbstractSingleFieldType cfType,
                                       List<Long> issueIds) {
        Map<Long, Object> result = new HashMap<Long, Object>();

        PersistenceFieldType persistenceType = getPersistenceFieldType(cfType);

        // Returning null rather than an empty map lets a caller tell "this field cannot be loaded
        // this way" apart from "no issue has a value".
        if (persistenceType == null) {
            logger.debug("Could not get PersistenceFieldType for field {}", cfType);
            return null;
        }

        // Passing null as the sort property leaves row order to the database, which matters
        // because only the first value per issue is used.
        Map<Long, List<Object>> valuesMap =
                fetchValuesByIssue(cf, issueIds, null, persistenceType);

        // The lookup runs after the query, so the rows are already fetched when it comes back
        // null.
        Method getObjectFromDbValueMethod = findDbValueMethod(cfType);

        if (getObjectFromDbValueMethod == null) {
            logger.debug("Field {} does not support getObjectFromDbValueMethod", cfType);
            return null;
        }

        for (Map.Entry<Long, List<Object>> e : valuesMap.entrySet()) {
            long issueId = e.getKey();
            List<Object> values = e.getValue();

            // there is only one or zero values since it's a simple field
            Object dbValue = values.isEmpty() ? null : values.get(0);

            Object value = invokeDbValueMethod(getObjectFromDbValueMethod, cfType, dbValue);

            // Issues whose converted value is null, and issues with no stored row, are left out of
            // the result entirely.
            if (value != null)
                result.put(issueId, value);
        }

        return result;
    }

    private Method findDbValueMethod(CustomFieldType cfType) {
        return ReflectionUtils.findMethod(cfType.getClass(), "getObjectFromDbValue", Object.class);
    }

    private Object invokeDbValueMethod(Method getObjectFromDbValueMethod,
                                       AbstractSingleFieldType cfType, Object dbValue) {
        try {
            return getObjectFromDbValueMethod.invoke(cfType, dbValue);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Conversion failures are rethrown unchecked with the cause kept, so one bad value
            // aborts the whole load instead of being skipped.
            throw new IllegalStateException("Could not extract object from dB value", e);
        }
    }
}
