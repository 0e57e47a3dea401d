// Stand-in for the host (Jira): the field layouts.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

/**
 * The host's tables hold no field configurations, so every layout is Jira's default one: an item
 * for each field, naming that field.
 */
public class HostFieldLayouts implements FieldLayoutManager {
    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        // Unlike Jira, the issue plays no part.
        return field -> (FieldLayoutItem) () -> field;
    }
}
