// Stand-in for the host (Jira): the translations of custom field names and issue constants.
package host;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import java.util.Locale;

/**
 * The translated names kept in the host's {@code translation} table; a name without a
 * translation for the locale is its untranslated name, as in Jira.
 */
public class HostTranslationManager implements TranslationManager {
    private final HostTables tables;

    public HostTranslationManager(HostTables tables) {
        this.tables = tables;
    }

    @Override
    public String getCustomFieldNameTranslation(CustomField customField, Locale locale) {
        String name = locale == null ? null
                : translatedName("customfield", String.valueOf(customField.getIdAsLong()), locale.toString());
        return name != null ? name : customField.getUntranslatedName();
    }

    /** The name of the entity (type and id, as in the translation table) in the locale (e.g. "de_DE"), or null. */
    public String translatedName(String entityType, String entityId, String locale) {
        return tables.queryOne("SELECT name FROM translation WHERE entitytype = ? AND entityid = ? AND locale = ?",
                rs -> rs.getString(1), entityType, entityId, locale);
    }
}
