/*
 * Dynamic-proxy handler that serves some Issue calls from a ReportCalculatedValueHelper instead of
 * the issue itself. loadIssue must run before any proxied call, because invoke depends on the id
 * and issue it stores; calling it again points the same handler at another issue. Values of custom
 * fields whose type the bulk loader supports, and sub-task lists, come from the helper by issue
 * id. Every other method, including custom fields of other types, is forwarded by reflection to
 * the loaded issue.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.generator.CustomFieldBulkLoader;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Proxies access to an {@link Issue} so that supported Custom Field values and sub-tasks are served by the issue loader
 */
public class IssueProxyHandler implements InvocationHandler {
    private ReportCalculatedValueHelper issueLoader;
    private CustomFieldBulkLoader bulkLoader;
    private Issue issue;
    private long issueId;

    public IssueProxyHandler(ReportCalculatedValueHelper issueLoader, CustomFieldBulkLoader bulkLoader) {
        this.issueLoader = issueLoader;
        this.bulkLoader = bulkLoader;
    }

    public void loadIssue(long issueId) {
        this.issueId = issueId;
        this.issue = issueLoader.getIssue(issueId);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();

        // Only supported field types are diverted; an unsupported field falls through to the real
        // issue below.
        if("getCustomFieldValue".equals(name) && bulkLoader.isFieldTypeSupported(((CustomField)args[0]).getCustomFieldType())) {
            return issueLoader.getCustomFieldValue(this.issueId, (CustomField) args[0]);
        }

        if("getSubTaskObjects".equals(name)) {
            return issueLoader.getSubtasks(this.issueId);
        }

        return method.invoke(this.issue, args);
    }
}
