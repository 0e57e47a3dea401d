package com.syverix.dataplane.report.data.view;

import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;

/**
 * How data view values must be adjusted before they are displayed
 *
 */
public enum DataViewValuesType {
    /** The default setting: no adjustment */
    STANDARD("standardValues", "com.syverix.dataplane.reportConfig.valuesType.standard"),
    /** Cumulative values */
    CUMULATIVE("cumulativeValues", "com.syverix.dataplane.reportConfig.valuesType.cumulative"),
    /** Values shown as percentage growth */
    PERCENT_GROWTH("percentGrowthValues", "com.syverix.dataplane.reportConfig.valuesType.percentGrowth"),
    /** Normalized values */
    NORMALIZED("normalizedValues", "com.syverix.dataplane.reportConfig.valuesType.normalized"),
    /** Comparative values */
    COMPARATIVE("comparativeValues", "com.syverix.dataplane.reportConfig.valuesType.comparative"),
    /** Values shown as the difference from a reference */
    DIFFERENTIAL_REFERENCE("differentialReferenceValues", "com.syverix.dataplane.reportConfig.valuesType.differentialReference");

    private String key;
    private I18nKey i18nKey;

    /**
     * The I18nKey is built once per constant, so getNameI18nKey always returns the same instance
     * for a given type.
     */
    private DataViewValuesType(String key, String i18nKey) {
        this.key = key;
        this.i18nKey = new I18nKey(i18nKey);
    }

    /**
     * This gives the same value as getKey, e.g. "cumulativeValues", not the constant name.
     */
    @Override
    public String toString() {
        return this.key;
    }

    public String getKey() {
        return this.key;
    }

    public I18nKey getNameI18nKey() {
        return this.i18nKey;
    }

    /**
     * The match is exact and case-sensitive, and a null key matches nothing. null is returned only
     * if AppUtil.invalidArgument returns without throwing.
     */
    public static DataViewValuesType valueOfKey(String key) {
        for (DataViewValuesType type : DataViewValuesType.values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        AppUtil.invalidArgument("Unknown DataViewValuesType key: " + key);
        return null;
    }
    
}
