// Stand-in for the host (Jira): the application roles (Jira Core, Software, Service Desk) and their groups.
package host;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRoleManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Jira's application roles, from the host's {@code licenserolesgroup} table: the default groups of
 * an application are its groups marked primary. The host is a Jira 8, where roles are always on.
 */
public class HostApplicationRoles implements ApplicationRoleManager {
    private final HostTables tables;

    public HostApplicationRoles(HostTables tables) {
        this.tables = tables;
    }

    @Override
    public boolean rolesEnabled() {
        return HostBuildUtilsInfo.MAJOR >= 7;
    }

    @Override
    public Set<Group> getDefaultGroups(ApplicationKey key) {
        return new LinkedHashSet<>(tables.query("SELECT g.group_name FROM licenserolesgroup r JOIN cwd_group g"
                + " ON g.lower_group_name = LOWER(r.group_id) WHERE r.license_role_name = ? AND r.primary_group = 'Y'"
                + " ORDER BY g.lower_group_name", rs -> new HostUserServices.HostGroup(rs.getString(1)), key.value()));
    }
}
