// Stand-in for the host (Jira): the custom field manager.
package host;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The custom fields of {@code customfield}, by id; a field with a project or issue type applies
 * to that project's or issue type's issues only.
 */
public class HostCustomFieldManager implements CustomFieldManager {
    private static final String FIELDS = "SELECT f.id, f.cfname, f.description, f.customfieldtypekey, f.customfieldsearcherkey"
            + " FROM customfield f";
    private final HostTables tables;
    private final HostTranslationManager translations;

    public HostCustomFieldManager(HostTables tables, HostTranslationManager translations) {
        this.tables = tables;
        this.translations = translations;
    }

    @Override
    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : tables.queryOne(FIELDS + " WHERE f.id = ?", this::field, id);
    }

    /** The first field (by id) with the name. */
    @Override
    public CustomField getCustomFieldObjectByName(String name) {
        return name == null ? null : tables.queryOne(FIELDS + " WHERE f.cfname = ? ORDER BY f.id", this::field, name);
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(tables.query(FIELDS + " ORDER BY f.id", this::field));
    }

    /** The fields that apply to the issue's project and issue type. */
    @Override
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        // Jira scopes custom fields by their configuration contexts; here only the field row's own
        // project and issuetype columns decide.
        return new ArrayList<>(tables.query(FIELDS + " JOIN jiraissue i ON i.id = ?"
                + " WHERE (f.project IS NULL OR f.project = i.project) AND (f.issuetype IS NULL OR f.issuetype = i.issuetype)"
                + " ORDER BY f.id", this::field, issue.getId()));
    }

    private HostCustomField field(ResultSet rs) throws SQLException {
        return new HostCustomField(HostTables.getLong(rs, "id"), rs.getString("cfname"), rs.getString("description"),
                new HostCustomFieldType(rs.getString("customfieldtypekey"), tables),
                HostCustomFieldSearcher.forKey(rs.getString("customfieldsearcherkey")), translations);
    }
}
