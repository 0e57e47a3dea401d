// Stand-in for the host (Jira): the resolution manager.
package host;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.resolution.Resolution;

import java.util.ArrayList;
import java.util.List;

/** The resolutions of {@code resolution}, in sequence order. */
public class HostResolutionManager implements ResolutionManager {
    private final HostTables tables;
    private final HostTranslationManager translations;

    public HostResolutionManager(HostTables tables, HostTranslationManager translations) {
        this.tables = tables;
        this.translations = translations;
    }

    @Override
    public List<Resolution> getResolutions() {
        return new ArrayList<>(tables.query("SELECT id, sequence, pname, description, iconurl FROM resolution ORDER BY sequence, id",
                rs -> new HostResolution(rs, translations)));
    }

    /** The resolution with the id, or null. */
    public HostResolution get(String id) {
        return id == null ? null : tables.queryOne("SELECT id, sequence, pname, description, iconurl FROM resolution WHERE id = ?",
                rs -> new HostResolution(rs, translations), id);
    }
}
