// Stand-in for the host (Jira): the dashboards (portal pages) and their gadgets.
package host;

import com.atlassian.gadgets.dashboard.Layout;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.portal.PortalPageService;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dashboards of {@code portalpage} ({@code host/dashboard-schema.sql}) and their gadgets
 * ({@code portletconfiguration}, preferences in {@code gadgetuserpreference}). The manager finds any
 * dashboard; the {@link Service} gives a dashboard's gadgets, column by column, to a user who owns
 * it or with whom it is shared ({@code sharepermissions} of entity type 'PortalPage': with everyone,
 * or a group the user is a member of), and null to anyone else.
 */
public class HostDashboards implements PortalPageManager {
    private static final String PAGES = "SELECT p.id, p.pagename, p.description, p.layout FROM portalpage p";
    private static final String VISIBLE = " AND (p.username = ? OR EXISTS (SELECT 1 FROM sharepermissions s"
            + " WHERE s.entityid = p.id AND s.entitytype = 'PortalPage' AND (s.sharetype = 'global' OR s.sharetype = 'group'"
            + " AND EXISTS (SELECT 1 FROM cwd_membership m WHERE m.membership_type = 'GROUP_USER'"
            + " AND m.lower_parent_name = LOWER(s.param1) AND m.lower_child_name = ?))))";
    private final HostTables tables;

    HostDashboards(HostTables tables) {
        this.tables = tables;
    }

    static void register(HostServices services, HostDatabase database) {
        HostDashboards dashboards = new HostDashboards(new HostTables(database));
        services.provide(PortalPageManager.class, dashboards);
        services.provide(PortalPageService.class, dashboards.new Service());
    }

    /** The dashboard with the id, or null. */
    @Override
    public PortalPage getPortalPageById(Long portalPageId) {
        return portalPageId == null ? null : tables.queryOne(PAGES + " WHERE p.id = ?", HostDashboards::page, portalPageId);
    }

    @Override
    public EnclosedIterable<PortalPage> getAll() {
        List<PortalPage> pages = tables.query(PAGES + " ORDER BY p.id", HostDashboards::page);
        return pages::forEach;
    }

    /** The dashboard service: the gadgets of a dashboard the user may see. */
    final class Service implements PortalPageService {
        /**
         * The gadgets of the dashboard, one list a column of its layout, each in its column's order;
         * null when there is no such dashboard or the context's user may not see it.
         */
        @Override
        public List<List<PortletConfiguration>> getPortletConfigurations(JiraServiceContext serviceContext, Long portalPageId) {
            ApplicationUser user = serviceContext == null ? null : serviceContext.getLoggedInApplicationUser();
            PortalPage page = portalPageId == null ? null : tables.queryOne(PAGES + " WHERE p.id = ?" + VISIBLE, HostDashboards::page,
                    portalPageId, user == null ? null : user.getKey(),
                    user == null || !user.isActive() ? null : user.getName().toLowerCase(Locale.ROOT));
            if (page == null) {
                return null;
            }
            List<List<PortletConfiguration>> columns = new ArrayList<>();
            for (int i = 0; i < page.getLayout().name().length(); i++) {
                columns.add(new ArrayList<>());
            }
            for (Gadget gadget : tables.query("SELECT id, column_number, gadget_xml FROM portletconfiguration WHERE portalpage = ?"
                    + " ORDER BY column_number, positionseq, id", rs -> new Gadget(HostTables.getLong(rs, "id"), rs.getInt("column_number"),
                    rs.getString("gadget_xml")), portalPageId)) {
                if (gadget.column >= 0 && gadget.column < columns.size()) {
                    columns.get(gadget.column).add(gadget);
                }
            }
            return columns;
        }
    }

    /** A gadget on a dashboard: its column, its spec URI and its preferences. */
    private final class Gadget implements PortletConfiguration {
        private final Long id;
        private final int column;
        private final URI gadgetUri;

        Gadget(Long id, int column, String gadgetXml) {
            this.id = id;
            this.column = column;
            this.gadgetUri = gadgetXml == null ? null : URI.create(gadgetXml);
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public URI getGadgetURI() {
            return gadgetUri;
        }

        @Override
        public Map<String, String> getUserPrefs() {
            Map<String, String> preferences = new LinkedHashMap<>();
            tables.query("SELECT userprefkey, userprefvalue FROM gadgetuserpreference WHERE portletconfiguration = ? ORDER BY id",
                    rs -> preferences.put(rs.getString(1), rs.getString(2)), id);
            return preferences;
        }
    }

    private static PortalPage page(ResultSet rs) throws SQLException {
        Long id = HostTables.getLong(rs, "id");
        String name = rs.getString("pagename");
        String description = rs.getString("description");
        Layout layout = Layout.valueOf(rs.getString("layout"));
        return new PortalPage() {
            @Override
            public Long getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public Layout getLayout() {
                return layout;
            }
        };
    }
}
