// Stand-in for the host (Jira): the saved filters (search requests) and the services that find them.
package host;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The filters of {@code searchrequest} ({@code host/search-schema.sql}): a user sees the filters
 * it owns and those shared with it through {@code sharepermissions} (with everyone, or with a
 * group it is a member of); the {@link Service} finds those.
 */
public class HostSavedFilters implements SearchRequestManager {
    private static final String FILTERS = "SELECT s.id, s.filtername, s.description, s.username, s.reqcontent FROM searchrequest s";
    /**
     * Only shares with everyone or with a group count here; Jira also counts a filter's shares
     * with a project or a project role, so such a filter stays hidden here from users who are not
     * its owner.
     */
    private static final String VISIBLE = " WHERE (s.username = ? OR EXISTS (SELECT 1 FROM sharepermissions p"
            + " WHERE p.entityid = s.id AND p.entitytype = 'SearchRequest' AND (p.sharetype = 'global' OR p.sharetype = 'group'"
            + " AND EXISTS (SELECT 1 FROM cwd_membership m WHERE m.membership_type = 'GROUP_USER'"
            + " AND m.lower_parent_name = LOWER(p.param1) AND m.lower_child_name = ?))))";
    private final HostTables tables;
    private final UserManager users;

    HostSavedFilters(HostTables tables, UserManager users) {
        this.tables = tables;
        this.users = users;
    }

    /** A saved filter: its name, owner and JQL. */
    public final class HostSearchRequest implements SearchRequest {
        private final Long id;
        private final String name;
        private final String description;
        private final String ownerKey;
        private final String jql;

        HostSearchRequest(Long id, String name, String description, String ownerKey, String jql) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.ownerKey = ownerKey;
            this.jql = jql;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /** The owner, or null when the host has no user of the owner's key. */
        @Override
        public ApplicationUser getOwner() {
            return ownerKey == null ? null : users.getUserByKey(ownerKey);
        }

        @Override
        public String getOwnerUserName() {
            ApplicationUser owner = getOwner();
            return owner == null ? null : owner.getName();
        }

        /** The filter's JQL. */
        public String getJql() {
            return jql == null ? "" : jql;
        }

        @Override
        public String toString() {
            return "filter " + id + " '" + name + "'";
        }
    }

    /** The filter with the id, whoever may see it; null when there is none. */
    @Override
    public SearchRequest getSearchRequestById(Long id) {
        return id == null ? null : tables.queryOne(FILTERS + " WHERE s.id = ?", this::filter, id);
    }

    /** The filter service: the filters a user may see. */
    final class Service implements SearchRequestService {
        /** The filter with the id when the context's user may see it, else null. */
        @Override
        public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
            ApplicationUser user = serviceContext == null ? null : serviceContext.getLoggedInApplicationUser();
            return filterId == null ? null : tables.queryOne(FILTERS + VISIBLE + " AND s.id = ?", HostSavedFilters.this::filter,
                    key(user), lowerName(user), filterId);
        }

        /**
         * The page {@code pagePosition} (from 0) of {@code pageWidth} filters the context's user may see
         * whose name matches the parameters' name: equal to it (EXACT, any case), or with a word starting
         * with each of its words (WILDCARD); sorted by name.
         */
        @Override
        public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceContext,
                                                              SharedEntitySearchParameters searchParameters,
                                                              int pagePosition, int pageWidth) {
            ApplicationUser user = serviceContext == null ? null : serviceContext.getLoggedInApplicationUser();
            String name = searchParameters.getName();
            Comparator<HostSearchRequest> byName = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
            List<HostSearchRequest> matching = visibleFilters(user).stream()
                    .filter(filter -> name == null || matches(filter.getName(), name, searchParameters.getTextSearchMode()))
                    .sorted((searchParameters.isAscendingSort() ? byName : byName.reversed()).thenComparing(HostSearchRequest::getId))
                    .collect(Collectors.toList());
            int from = Math.min(matching.size(), Math.max(0, pagePosition) * pageWidth);
            List<SearchRequest> page = new ArrayList<>(matching.subList(from, Math.min(matching.size(), from + pageWidth)));
            int total = matching.size();
            return new SharedEntitySearchResult<SearchRequest>() {
                @Override
                public List<SearchRequest> getResults() {
                    return page;
                }

                @Override
                public int getTotalResultCount() {
                    return total;
                }
            };
        }
    }

    /** The filters the user may see. */
    List<HostSearchRequest> visibleFilters(ApplicationUser user) {
        return tables.query(FILTERS + VISIBLE + " ORDER BY s.id", this::filter, key(user), lowerName(user));
    }

    private static boolean matches(String filterName, String name, SharedEntitySearchParameters.TextSearchMode mode) {
        String lowerFilterName = filterName.toLowerCase(Locale.ROOT);
        if (mode == SharedEntitySearchParameters.TextSearchMode.EXACT) {
            return lowerFilterName.equals(name.toLowerCase(Locale.ROOT));
        }
        List<String> words = Arrays.asList(lowerFilterName.split("\\s+"));
        for (String term : name.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!term.isEmpty() && words.stream().noneMatch(word -> word.startsWith(term))) {
                return false;
            }
        }
        return true;
    }

    private static String key(ApplicationUser user) {
        return user == null ? null : user.getKey();
    }

    private static String lowerName(ApplicationUser user) {
        return user == null || !user.isActive() ? null : user.getName().toLowerCase(Locale.ROOT);
    }

    private HostSearchRequest filter(ResultSet rs) throws SQLException {
        return new HostSearchRequest(HostTables.getLong(rs, "id"), rs.getString("filtername"), rs.getString("description"),
                rs.getString("username"), rs.getString("reqcontent"));
    }
}
