// Stand-in for the host's API (Jira): base of the multi-value custom field types.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class AbstractMultiCFType implements CustomFieldType {
}
