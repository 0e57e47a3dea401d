// Stand-in for the host (Jira): an issue constant (status, priority, resolution, issue type).
package host;

import com.atlassian.jira.issue.IssueConstant;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of one of the issue constant tables ({@code issuestatus}, {@code priority},
 * {@code resolution}, {@code issuetype}), with its translations.
 */
public abstract class HostIssueConstant implements IssueConstant {
    private final String table;
    private final String id;
    private final String name;
    private final String description;
    private final String iconUrl;
    private final Long sequence;
    private final HostTranslationManager translations;

    protected HostIssueConstant(String table, ResultSet rs, HostTranslationManager translations) throws SQLException {
        this.table = table;
        this.id = rs.getString("id");
        this.name = rs.getString("pname");
        this.description = rs.getString("description");
        this.iconUrl = rs.getString("iconurl");
        this.sequence = HostTables.getLong(rs, "sequence");
        this.translations = translations;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** The name in the locale (e.g. "de_DE"), or the untranslated name when it has no translation. */
    @Override
    public String getNameTranslation(String locale) {
        String translated = locale == null ? null : translations.translatedName(table, id, locale);
        return translated != null ? translated : name;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && id.equals(((HostIssueConstant) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
