/*
 * Loads stored custom field values for many issues at once by querying CustomFieldValue rows
 * through the OfBiz delegator, and leaves the turning of raw database values into field objects to
 * subclasses. A subclass states which field types it handles in supportsType, which isSupported
 * memoizes per type key, and implements getValues. It usually does so by asking
 * getPersistenceFieldType for the storage kind and passing it to fetchValuesByIssue. That method
 * queries in batches, groups rows by issue id and reads the one value column that matches the
 * storage kind.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public abstract class AbstractFieldValueLoader<T extends CustomFieldType> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFieldValueLoader.class);

    /**
     * Keyed by the type's getKey(), so every type instance with the same key shares one answer; a
     * concurrent map because loaders can be asked from several threads at once.
     */
    private Map<String, Boolean> supportCache = new ConcurrentHashMap<>();
    private OfBizDelegator delegator;

    protected abstract boolean supportsType(CustomFieldType cfType);

    public abstract Map<Long, Object> getValues(CustomField cf, T cfType, List<Long> issueIds);

    public AbstractFieldValueLoader(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    /**
     * On the first call for a key, supportsType runs and its answer is stored; later calls for
     * that key return the stored Boolean without calling supportsType again.
     */
    public boolean isSupported(CustomFieldType cfType) {
        Boolean v = supportCache.get(cfType.getKey());

        if (v != null)
            return v.booleanValue();

        v = Boolean.valueOf(supportsType(cfType));
        supportCache.put(cfType.getKey(), v);
        return v;
    }

    /**
     * Calls getDatabaseType reflectively, since it is looked up on the runtime class rather than
     * called through CustomFieldType; returns null when the invocation fails or is not accessible,
     * and callers treat null as "cannot load this field".
     */
    protected PersistenceFieldType getPersistenceFieldType(CustomFieldType cfType) {
        try {
            Method getDatabaseTypeMethod = ReflectionUtils.findMethod(cfType.getClass(),
                                                                      "getDatabaseType");
            return (PersistenceFieldType) getDatabaseTypeMethod.invoke(cfType);
        } catch (InvocationTargetException | IllegalAccessException e) {
            logger.error("Could not invoke getDatabaseType on {}", cfType);
            return null;
        }
    }

    /**
     * Returns a map from issue id to the raw values of this field for that issue, in row order;
     * issues with no stored row are absent rather than mapped to an empty list.
     */
    protected Map<Long, List<Object>> fetchValuesByIssue(CustomField cf, List<Long> issueIds,
                                                         String sortProperty,
                                                         PersistenceFieldType persistenceType) {
        List<GenericValue> allRawValues = new ArrayList<GenericValue>();

        Set<String> selectFields = new HashSet<String>();
        selectFields.add("issue");
        // getValueColumn throws for unsupported storage kinds here, before any query is issued, so
        // a bad type fails fast.
        selectFields.add(getValueColumn(persistenceType));

        // Splits the ids so each IN clause stays within the delegator's query batch size; with a
        // batch size of 1000, 2500 ids give three queries whose rows are concatenated.
        List<List<Long>> batches =
                AppUtil.partitionList(issueIds, DefaultOfBizDelegator.getQueryBatchSize());

        for (List<Long> batch : batches) {
            // Each query matches rows whose issue is in the batch and whose customfield equals
            // this field's numeric id; the final null argument passes no ordering, so row order is
            // whatever the database returns.
            EntityConditionList whereConditions =
                    new EntityConditionList(Arrays.<EntityCondition>asList(
                                                    new EntityExpr("issue", EntityOperator.IN,
                                                                   batch),
                                                    new EntityExpr("customfield",
                                                                   EntityOperator.EQUALS,
                                                                   CustomFieldUtils
                                                                           .getCustomFieldId(cf
                                                                                                     .getId()))

                                            ), EntityOperator.AND
                    );

            allRawValues
                    .addAll(delegator.findByCondition("CustomFieldValue", whereConditions,
                                                      selectFields, null));
        }

        Map<Long, List<GenericValue>> valuesMap = new HashMap<Long, List<GenericValue>>();

        for (GenericValue raw : allRawValues) {
            Long issueId = (Long) raw.get("issue");

            // Rows without an issue id cannot be attributed to any issue and are dropped.
            if (issueId == null)
                continue;

            List<GenericValue> vs = valuesMap.get(issueId);

            if (vs == null) {
                vs = new ArrayList<GenericValue>();
                valuesMap.put(issueId, vs);
            }

            vs.add(raw);
        }

        Map<Long, List<Object>> result = new HashMap<Long, List<Object>>();

        for (Map.Entry<Long, List<GenericValue>> e : valuesMap.entrySet()) {
            List<GenericValue> issueRawValues = e.getValue();
            List<Object> values = extractValues(issueRawValues, persistenceType);
            result.put(e.getKey(), values);
        }

        return result;
    }

    /**
     * Reads the same column from every row, so the output list has one entry per row and may hold
     * nulls when that column is empty.
     */
    private static List<Object> extractValues(List<GenericValue> rawValues, PersistenceFieldType type) {
        List<Object> result = new ArrayList<Object>(rawValues.size());

        String valueColumn = getValueColumn(type);

        for (GenericValue gv : rawValues)
            result.add(gv.get(valueColumn));

        return result;
    }

    /**
     * Maps each supported storage kind to the CustomFieldValue column that holds it; any other
     * kind, including null, is rejected.
     */
    private static String getValueColumn(PersistenceFieldType type) {
        if (type == PersistenceFieldType.TYPE_DATE)
            return "datevalue";

        if (type == PersistenceFieldType.TYPE_DECIMAL)
            return "numbervalue";

        if (type == PersistenceFieldType.TYPE_LIMITED_TEXT)
            return "stringvalue";

        if (type == PersistenceFieldType.TYPE_UNLIMITED_TEXT)
            return "textvalue";

        throw new IllegalArgumentException("The PersistenceFieldType is not supported: " + type);
    }
}
