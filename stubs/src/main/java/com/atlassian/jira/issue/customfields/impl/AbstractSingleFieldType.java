// Stand-in for the host's API (Jira): base of the single-value custom field types.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class AbstractSingleFieldType implements CustomFieldType {
}
