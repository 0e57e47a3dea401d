// Stand-in for the host's API (Jira): the OfBiz custom field value persister with an eager cache.
package com.atlassian.jira.issue.customfields.persistence;

public class EagerLoadingOfBizCustomFieldPersister implements CustomFieldValuePersister {
}
