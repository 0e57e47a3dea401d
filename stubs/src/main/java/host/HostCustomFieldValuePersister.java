// Stand-in for the host (Jira): the custom field value persister.
package host;

import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

/**
 * Keeps the custom field values in {@code customfieldvalue}, where the custom fields read them
 * on each call: it holds no cache of values to clear.
 */
public class HostCustomFieldValuePersister implements CustomFieldValuePersister {
}
