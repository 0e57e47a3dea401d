/*
 * Picks a value loader for a custom field type and bulk-loads that field's values for many issues
 * at once. Three loaders are built once, in a fixed order: single value, multi value, then linked
 * issue. isFieldTypeSupported answers whether any of them accepts a type. getAllCustomFieldValues
 * hands the field and the issue ids to the first loader that accepts it, so callers should check
 * isFieldTypeSupported first.
 */
package com.syverix.dataplane.report.generator;

import com.syverix.dataplane.AbstractFieldValueLoader;
import com.syverix.dataplane.LinkedIssueValueLoader;
import com.syverix.dataplane.MultiValueCustomFieldLoader;
import com.syverix.dataplane.SingleFieldValueLoader;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomFieldBulkLoader {
	
	private static final Logger log = LoggerFactory.getLogger(CustomFieldBulkLoader.class);
    private AbstractFieldValueLoader[] loaders;

    public CustomFieldBulkLoader(@ComponentImport OfBizDelegator ofBizDelegator, IssueLinkHelper issueLinkHelper) {
        // Order matters: when more than one loader supports a type, the earliest in this array
        // wins in both methods.
        loaders = new AbstractFieldValueLoader[]{
                new SingleFieldValueLoader(ofBizDelegator),
                new MultiValueCustomFieldLoader(ofBizDelegator),
                new LinkedIssueValueLoader(ofBizDelegator, issueLinkHelper)
        };
    }

    public boolean isFieldTypeSupported(CustomFieldType fieldType)
    {
        for (AbstractFieldValueLoader valueLoader : loaders) {
            if (valueLoader.isSupported(fieldType)) {
                return true;
            }
        }
        return false;
    }

    public Map<Long, Object> getAllCustomFieldValues(CustomField field, Collection<Long> allIssueIds)
    {
        CustomFieldType fieldType = field.getCustomFieldType();
        // The ids are copied into a new ArrayList, so the loader never works on the caller's
        // collection.
        ArrayList<Long> allIssues = new ArrayList<Long>(allIssueIds);

        for (AbstractFieldValueLoader valueLoader : loaders) {
            if (valueLoader.isSupported(fieldType)) {
                return valueLoader.getValues(field, fieldType, allIssues);
            }
        }

        // Reached only when no loader accepts the type, which cannot happen for a type that
        // isFieldTypeSupported has accepted.
        throw new IllegalArgumentException("Unsupported custom field type: " + fieldType.getClass().getCanonicalName());
    }

}
