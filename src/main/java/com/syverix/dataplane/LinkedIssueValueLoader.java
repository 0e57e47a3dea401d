/*
 * Loads values for one specific multi-value field type by substituting each requested issue with
 * the issue it is linked to through a sub-task link type, when such a link exists. The parent
 * class loads the values for the substituted ids, and afterwards each substituted issue receives a
 * copy of the value loaded for its linked issue.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.generator.IssueLinkHelper;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkedIssueValueLoader extends MultiValueCustomFieldLoader {

    private IssueLinkHelper linkHelper;

    public LinkedIssueValueLoader(OfBizDelegator delegator, IssueLinkHelper linkHelper) {
        super(delegator);
        this.linkHelper = linkHelper;
    }

    @Override
    protected boolean supportsType(CustomFieldType cft) {
        // Matches exactly one type key, so isSupported is true only for fields of that type.
        return cft.getKey().equals("com.pyxis.greenhopper.jira:gh-sprint");
    }

    @Override
    public Map<Long, Object> getValues(CustomField cf, AbstractMultiCFType cfType,
                                       List<Long> issueIds) {
        Set<Long> subtaskLinks = linkHelper.getSubtaskLinkTypes();
        // Looks up, for the requested issues, the destination links whose type is one of the
        // sub-task link types; issues with no such links have no entry in the returned map.
        Map<Long, IssueLinkHelper.IssueLinkGroup> subtasksMap =
                linkHelper.getAllDestinationLinksForIssues(issueIds, subtaskLinks);

        // Issues linked as sub-tasks take the value of the first issue they are linked to
        Map<Long, Long> moveIssues = new HashMap<>();
        List<Long> linkedIssueIds = new ArrayList<>();

        // Each requested id contributes exactly one id to linkedIssueIds: the first source id of
        // its sub-task links, or itself when it has none.
        for (Long id : issueIds) {
            IssueLinkHelper.IssueLinkGroup g = subtasksMap.get(id);

            if (g != null) {
                List<Long> subtaskIds = g.getSourceIds();
                if (subtaskIds.size() > 0) {
                    Long linkedIssueId = subtaskIds.get(0);
                    moveIssues.put(id, linkedIssueId);
                    linkedIssueIds.add(linkedIssueId);
                } else
                    linkedIssueIds.add(id);
            } else
                linkedIssueIds.add(id);
        }

        // The substituted ids themselves are not queried, so their values can only come from the
        // copy loop below.
        Map<Long, Object> values = super.getValues(cf, cfType, linkedIssueIds);

        for (Map.Entry<Long, Long> e : moveIssues.entrySet()) {
            Object v = values.get(e.getValue());
            // When the linked issue has no loaded value, the substituted issue is still put into
            // the result, mapped to null.
            values.put(e.getKey(), v);
        }

        return values;
    }
}
