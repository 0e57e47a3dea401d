// Stand-in for the host (Jira): the JQL search services, the issue index and the saved filters.
package host;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the search side of the host: the {@link SearchService} that parses and checks the
 * host's JQL subset ({@link HostJqlParser}, {@link HostJqlSearch}), the {@link SearchProvider}
 * that runs a query over the issues and hands the matching issues' documents of the issue index
 * ({@link HostIssueIndex}) to the caller's Lucene collector, the saved filters
 * ({@link HostSavedFilters}), the field visibility (every field is visible: the host's tables
 * hold no field configuration that hides one) and the JQL auto-complete data.
 */
public final class HostSearchServices {
    private static final Logger log = LoggerFactory.getLogger(HostSearchServices.class);

    private HostSearchServices() {
    }

    public static void register(HostServices services, HostDatabase database) {
        HostTables tables = new HostTables(database);
        HostSavedFilters filters = new HostSavedFilters(tables, (UserManager) services.getProvided().get(UserManager.class));
        HostJqlSearch search = new HostJqlSearch(tables, filters,
                (PermissionManager) services.getProvided().get(PermissionManager.class));
        HostIssueIndex index = new HostIssueIndex(tables);
        services.provide(SearchService.class, new Search(search));
        services.provide(SearchProvider.class, new Provider(search, index));
        services.provide(IssueIndexManager.class, index);
        services.provide(SearchRequestManager.class, filters);
        services.provide(SearchRequestService.class, filters.new Service());
        services.provide(FieldVisibilityManager.class, new FieldVisibilityManager() {
        });
        services.provide(AutoCompleteJsonGenerator.class, new AutoComplete());
    }

    /**
     * The JSON data of the JQL field's auto-complete, from what the search knows: its fields with
     * their operators (every field is visible to every user), the registered JQL functions and the
     * reserved words.
     */
    static final class AutoComplete implements AutoCompleteJsonGenerator {
        private static final ObjectMapper JSON = new ObjectMapper();

        @Override
        public String getVisibleFieldNamesJson(ApplicationUser user, Locale locale) {
            List<Map<String, Object>> fields = new ArrayList<>();
            // Each field gets only value, displayName and operators here; Jira's data also say
            // whether a field is orderable and searchable, and give its types.
            HostJqlSearch.fieldOperators().forEach((name, operators) -> fields.add(Map.of("value", name, "displayName", name,
                    "operators", operators)));
            return json(fields);
        }

        @Override
        public String getVisibleFunctionNamesJson(ApplicationUser user, Locale locale) {
            return json(HostJqlFunctions.all().stream().sorted(Comparator.comparing(JqlFunction::getFunctionName)).map(function -> Map.of(
                    "value", function.getFunctionName() + "()", "displayName", function.getFunctionName() + "()",
                    "isList", String.valueOf(function.isList()))).collect(Collectors.toList()));
        }

        @Override
        public String getJqlReservedWordsJson() {
            return json(new TreeSet<>(HostJqlClause.RESERVED));
        }

        private static String json(Object value) {
            try {
                return JSON.writeValueAsString(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Parses and checks JQL; prints a query as JQL. */
    static final class Search implements SearchService {
        private final HostJqlSearch search;

        Search(HostJqlSearch search) {
            this.search = search;
        }

        @Override
        public ParseResult parseQuery(ApplicationUser searcher, String query) {
            QueryImpl parsed = null;
            MessageSetImpl errors = new MessageSetImpl();
            try {
                parsed = HostJqlParser.parse(query);
            } catch (HostJqlParser.ParseException e) {
                errors.addErrorMessage(e.getMessage());
            }
            Query result = parsed;
            return new ParseResult() {
                @Override
                public boolean isValid() {
                    return !errors.hasAnyErrors();
                }

                @Override
                public MessageSet getErrors() {
                    return errors;
                }

                @Override
                public Query getQuery() {
                    return result;
                }
            };
        }

        @Override
        public MessageSet validateQuery(ApplicationUser searcher, Query query) {
            return search.validate(searcher, query);
        }

        /** The text the query was parsed from, or for a built query its clauses as JQL. */
        @Override
        public String getJqlString(Query query) {
            if (query.getQueryString() != null) {
                return query.getQueryString();
            }
            return new QueryImpl(query.getWhereClause(), query.getOrderByClause(), null).toString();
        }
    }

    /**
     * Runs a query as its user: the documents of the matching issues the user may browse go to
     * the collector, in the index's order (a collector takes no ORDER BY).
     */
    static final class Provider implements SearchProvider {
        private final HostJqlSearch search;
        private final HostIssueIndex index;

        Provider(HostJqlSearch search, HostIssueIndex index) {
            this.search = search;
            this.index = index;
        }

        @Override
        public void search(SearchQuery searchQuery, Collector collector) throws SearchException {
            List<Long> ids = search.issueIds(searchQuery.getUser(), searchQuery.getQuery());
            log.debug("JQL '{}' matches {} issues", searchQuery.getQuery().getQueryString(), ids.size());
            try {
                index.getIssueSearcher().search(new TermInSetQuery("issue_id",
                        ids.stream().map(id -> new BytesRef(String.valueOf(id))).collect(Collectors.toList())), collector);
            } catch (IOException e) {
                throw new SearchException("The issue index could not be searched: " + e.getMessage(), e);
            }
        }
    }
}
