// Stand-in for the host's API (Jira): custom field helpers.
package com.atlassian.jira.issue.customfields;

public class CustomFieldUtils {
    private static final String CUSTOM_FIELD_PREFIX = "customfield_";

    // "customfield_10001" -> 10001
    public static Long getCustomFieldId(String customFieldKey) {
        if (customFieldKey == null) {
            return null;
        }
        String number = customFieldKey.startsWith(CUSTOM_FIELD_PREFIX)
                ? customFieldKey.substring(CUSTOM_FIELD_PREFIX.length())
                : customFieldKey;
        try {
            return Long.valueOf(number);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a custom field key: " + customFieldKey, e);
        }
    }
}
