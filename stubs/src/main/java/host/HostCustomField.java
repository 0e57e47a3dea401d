// Stand-in for the host (Jira): a custom field.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/** A row of {@code customfield}; its values are read by its type. */
public class HostCustomField implements CustomField {
    private final long id;
    private final String name;
    private final String description;
    private final HostCustomFieldType type;
    private final HostCustomFieldSearcher searcher;
    private final HostTranslationManager translations;

    HostCustomField(long id, String name, String description, HostCustomFieldType type, HostCustomFieldSearcher searcher,
                    HostTranslationManager translations) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.searcher = searcher;
        this.translations = translations;
    }

    /** "customfield_" and the field's id. */
    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public Long getIdAsLong() {
        return id;
    }

    /** The name in the host's language. */
    @Override
    public String getName() {
        return translations.getCustomFieldNameTranslation(this, Locale.getDefault());
    }

    @Override
    public String getUntranslatedName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public CustomFieldType getCustomFieldType() {
        return type;
    }

    /** The field's searcher, or null when it has none. */
    @Override
    public CustomFieldSearcher getCustomFieldSearcher() {
        return searcher;
    }

    /** The field's value of the issue, or null when the issue has none. */
    @Override
    public Object getValue(Issue issue) {
        return issue == null || issue.getId() == null ? null : type.getValue(id, issue.getId());
    }

    /**
     * A plain stand-in for Jira's renderer, which draws the field with its type's Velocity templates:
     * the issue's value as HTML-escaped text, empty when the issue has none.
     */
    @Override
    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue) {
        Object value = getValue(issue);
        return value == null ? "" : StringEscapeUtils.escapeHtml(type.getText(value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostCustomField && id == ((HostCustomField) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name + " (" + getId() + ")";
    }
}
