package com.syverix.dataplane;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for multi-value Custom Fields.
 *
 */
public class MultiValueCustomFieldLoader extends AbstractFieldValueLoader<AbstractMultiCFType> {
    private static final Logger log = LoggerFactory.getLogger(MultiValueCustomFieldLoader.class);

    /**
     * Construct instance for field type supported by this loader
     *
     * @param ofBizDelegator OfBizDelegator
     */
    public MultiValueCustomFieldLoader(OfBizDelegator ofBizDelegator) {
        super(ofBizDelegator);
    }

    /**
     * Types accepted here also need a convertDbObjectToTypes(Collection) method, or getValues
     * returns null for them.
     */
    @Override
    protected boolean supportsType(CustomFieldType customFieldType) {
        // return true if field is multi-valued and does not support custom value pre-fetching
        return (customFieldType instanceof AbstractMultiCFType &&
                !ReflectionUtils.hasMethod(customFieldType.getClass(), AbstractMultiCFType.class, "getValueFromIssue", CustomField.class, Issue.class));
    }

    /**
     * Load custom field values for one or more issues.
     *
     * @param field             Issue custom field that requires pre-fetching of values for issues
     * @param customFieldType   CustomFieldType for field
     * @param idsOfIssuesNeeded list of ids of issues that need the custom field value loaded from disk
     * @return map of issue id to value object or collection of value objects
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, Object> getValues(final CustomField field, AbstractMultiCFType customFieldType,
                                        List<Long> idsOfIssuesNeeded) {
        // getValues returns null, not this map, when the persistence type or the converter cannot
        // be found. An empty map means both were found but no issue yielded a converted value.
        Map<Long, Object> customValueMap = new HashMap<Long, Object>();

        PersistenceFieldType ptype = getPersistenceFieldType(customFieldType);
        if (ptype == null) {
            log.debug("Could not get PersistenceFieldType for field {}", customFieldType);
            return null;
        }
        // Each entry maps an issue id to its raw stored values. A null or empty list leaves that
        // issue out of the result.
        Map<Long, List<Object>> values = fetchValuesByIssue(field, idsOfIssuesNeeded, null, ptype);

        // must have a convertDbObjectToTypes method
        Method convertDbObjectToTypes = findConverterMethod(customFieldType);
        if (convertDbObjectToTypes == null) {
            log.debug("Field {} does not support convertDbObjectToTypes", customFieldType);
            return null;
        }

        for (Map.Entry<Long, List<Object>> entry : values.entrySet()) {
            long issueId = entry.getKey();
            List<Object> issueValues = entry.getValue();
            Collection<Object> convertedValues = null;
            if (issueValues != null && !issueValues.isEmpty()) {
                convertedValues = invokeConverter(convertDbObjectToTypes, customFieldType, issueValues);
            }
            // An issue is also left out when conversion fails, so the map holds only issues with a
            // converted collection.
            if (convertedValues != null) customValueMap.put(issueId, convertedValues);
        }
        return customValueMap;
    }

    /**
     * Looked up by reflection on the concrete class, with a single Collection parameter.
     */
    private Method findConverterMethod(AbstractMultiCFType customFieldType) {
        return ReflectionUtils.findMethod(customFieldType.getClass(), "convertDbObjectToTypes", Collection.class);
    }

    @SuppressWarnings("unchecked")
    private Collection<Object> invokeConverter(Method method, AbstractMultiCFType customFieldType, Collection<Object> rawValues) {
        // Both reflection failures are logged and turned into null, so one failing issue is
        // skipped while the others are still converted. The exception itself is not passed to the
        // log.
        try {
            return (Collection<Object>) method.invoke(customFieldType, rawValues);
        } catch (InvocationTargetException e) {
            log.error("Could not invoke convertDbObjectToTypes on {}", customFieldType);
        } catch (IllegalAccessException e) {
            log.error("Could not invoke convertDbObjectToTypes on {}", customFieldType);
        }
        return null;
    }
}
