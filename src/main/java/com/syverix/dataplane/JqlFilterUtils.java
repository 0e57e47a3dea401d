package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JQL (Jira Query Language) Filter Utilities
 * <p>
 *     Support methods to retrieve and translate Project, Category, Filter and Board values into a
 *     valid JQL String
 * </p>
 */
public class JqlFilterUtils {

    /**
     * FilterSpec object; models a List of filters to be evaluated.
     */
    public static class FilterSpec {
        /**
         * All five lists are never null; the getters hand out these live lists.
         */
        private List<String> projects;
        private List<String> categories;
        private List<String> filters;
        private List<String> boards;
        private List<String> others;

        public FilterSpec() {
            this(null, null, null, null, null);
        }

        public FilterSpec(List<String> projects, List<String> categories, List<String> filters, List<String> boards, List<String> others) {
            // Null arguments become empty mutable lists, so callers can iterate without null
            // checks.
            this.projects = projects != null ? projects : new ArrayList<String>();
            this.categories = categories != null ? categories : new ArrayList<String>();
            this.filters = filters != null  ? filters : new ArrayList<String>();
            this.boards = boards != null ? boards : new ArrayList<String>();
            this.others = others != null ? others : new ArrayList<String>();
        }

        public List<String> getProjects() {
            return projects;
        }

        public List<String> getCategories() {
            return categories;
        }

        public List<String> getFilters() {
            return filters;
        }

        public List<String> getOthers() {
            return others;
        }

        public List<String> getBoards() {
            return this.boards;
        }
    }

    /**
     * Parse the filter list described by prefix path strings. %p% for projects, %c% for categories,
     * %b% for board and %f% for filter.
     *
     * @param jqlFilterlist List of filters structured by prefix paths
     * @return Filter Spec
     */
    public static FilterSpec parseSpec(List<String> jqlFilterlist) {
        // Null or empty input yields an empty spec, for which buildJql returns an empty string.
        if (jqlFilterlist == null || jqlFilterlist.isEmpty()) {
            return new FilterSpec();
        }
        List<String> projects = new ArrayList<String>();
        List<String> categories = new ArrayList<String>();
        List<String> filters = new ArrayList<String>();
        List<String> boards = new ArrayList<String>();
        List<String> others = new ArrayList<String>();
        // A null element throws NullPointerException. Order within each list follows the input.
        for (String filterString : jqlFilterlist) {
            if (filterString.startsWith("%p%")) {
                // The prefix has no regex metacharacters and was just matched at the start, so
                // only it is removed: "%p%ABC" adds ABC.
                projects.add(filterString.replaceFirst("%p%", ""));
            } else if (filterString.startsWith("%c%")) {
                categories.add(filterString.replaceFirst("%c%", ""));
            } else if (filterString.startsWith("%f%")) {
                filters.add(filterString.replaceFirst("%f%", ""));
            } else if (filterString.startsWith("%b%")){
                boards.add(filterString.replaceFirst("%b%", ""));
            } else {
                // Anything without a known prefix is kept whole as a raw JQL query.
                others.add(filterString);
            }
        }
        return new FilterSpec(projects, categories, filters, boards, others);
    }

    /**
     * Encloses the jql text in quotes, escaping backslashes and inline quotes with a \
     *
     * @param value JQL text
     * @return Quoted JQL text
     */
    private static String quote(String value) {
        // Backslashes are escaped first; escaping quotes first would double the backslash just
        // added. it's becomes 'it\'s', a\b becomes 'a\\b'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Build a valid JQL String
     *
     * @param specs Filter Specification object
     * @param rapidViewIndex Index used to look up boards and their queries
     * @return Valid JQL String
     */
    public static String buildJql(FilterSpec specs, RapidViewIndex rapidViewIndex) {
        // Clauses are joined with OR in a fixed order: projects, categories, filters, boards, then
        // raw queries. Empty groups are left out, so projects A and B with filter 10 give project
        // in ('A','B') OR filter in ('10').
        String projectList = joinQuoted(specs.getProjects());
        String categoryList = joinQuoted(specs.getCategories());
        String filterList = joinQuoted(specs.getFilters());
        // rapidViewIndex is only used when the spec has boards.
        List<NamedItem> boards = resolveFilters(specs.getBoards(), rapidViewIndex);
        String otherList = "";
        for (String other : specs.getOthers()) {
            // Each raw query loses its ORDER BY and is parenthesised, since ORDER BY may only end
            // a whole JQL query.
            otherList += (otherList.isEmpty() ? "(" : " OR (") + stripOrderBy(other) + ")";
        }
        // query jql filter in all the following possibilities
        String jql = "";
        if (!projectList.isEmpty()) {
            jql += (!jql.isEmpty() ? " OR " : "") + "project in (" + projectList + ")";
        }
        if (!categoryList.isEmpty()) {
            jql += (!jql.isEmpty() ? " OR " : "") + "category in (" + categoryList + ")";
        }
        if (!filterList.isEmpty()) {
            jql += (!jql.isEmpty() ? " OR " : "") + "filter in (" + filterList + ")";
        }
        if (!boards.isEmpty()) {
            for (NamedItem b : boards) {
                jql += (!jql.isEmpty() ? " OR " : "") + formatFilter(rapidViewIndex, b);
            }
        }
        if (!otherList.isEmpty()) {
            jql += (!jql.isEmpty() ? " OR " : "") + otherList;
        }
        return jql;
    }

    /**
     * Resolve the boardList collection of board names by looking them up in the index
     *
     * @param boardList Collection of board names to translate
     * @param rapidViewIndex Index used to look up boards
     * @return Collection of the boards that were found
     */
    private static List<NamedItem> resolveFilters(List<String> boardList, RapidViewIndex rapidViewIndex) {
        List<NamedItem> filters = new ArrayList<NamedItem>();
        for (String boardName : boardList) {
            // Board names the index does not find are dropped without notice; duplicates are kept.
            NamedItem query = rapidViewIndex.findRapidView(boardName);
            if (query != null) {
                filters.add(query);
            }
        }
        return filters;
    }

    /**
     * Build a comma separated list of the quoted values passed in.
     *
     * @param values Collection the build a comma separated String from
     * @return A comma separted list of quoted values
     */
    private static String joinQuoted(List<String> values) {
        String return_value = "";
        for (String value : values) {
            return_value += (!return_value.isEmpty() ? "," : "") + quote(value);
        }
        return return_value;
    }

    private static String formatFilter(RapidViewIndex rapidViewIndex, NamedItem filter) {
        return " (" + rapidViewIndex.getQueryForRapidView(filter) + " )";
    }

    /**
     * Matches a JQL query that ends in an ORDER BY clause; group 1 holds the query without that clause
     */
    public static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            ("(.*?)\\s+ORDER\\s+BY\\s+((([a-zA-Z0-9\\[\\]]+)|('(([a-zA-Z0-9\\[\\]\" ])|(\\.))+')|(\"(([a-zA-Z0-9\\[\\]' ])|(\\.))+\"))(\\s+?((asc)|(desc))\\s*?)?)(\\s*,\\s*(([a-zA-Z0-9\\[\\]]+)|('(([a-zA-Z0-9\\[\\]\" ])|(\\.))+')|(\"(([a-zA-Z0-9\\[\\]' ])|(\\.))+\"))(\\s+?((asc)|(desc))\\s*?)?)*\\s*$"),
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Extract the ORDER BY clause from Jql
     *
     * @param jql Jira Query String
     * @return Jql string with the ORDER BY clause stripped off
     */
    public static String stripOrderBy(String jql) {
        // The whole string must match; sort keys may be bare letters, digits and brackets, or
        // quoted, each with optional asc or desc, comma-separated. Keys with other characters make
        // the match fail and the query comes back unchanged. "project = X order by created DESC"
        // gives "project = X".
        Matcher m = ORDER_BY_PATTERN.matcher(jql);
        if (!m.matches()) {
            return jql;
        }
        return m.group(1);
    }

    /**
     * Return the subreport name by reading the prefix path and returning the corresponding I18nKey.
     *
     * @param jql Jira Query String
     * @return I18nKey corresponding to the prefix path found
     */
    public static I18nKey getDescriptionKey(String jql) {
        // Uses the same prefixes as parseSpec; unprefixed text gets an I18nKey built from an empty
        // string.
        if (jql.startsWith("%p%")) {
            return new I18nKey("com.syverix.dataplane.reportDescription.project");
        } else if (jql.startsWith("%c%")) {
            return new I18nKey("com.syverix.dataplane.reportDescription.category");
        } else if (jql.startsWith("%f%")) {
            return new I18nKey("com.syverix.dataplane.reportDescription.filter");
        } else if (jql.startsWith("%b%")) {
            return new I18nKey("com.syverix.dataplane.reportDescription.board");
        } else {
            return new I18nKey("");
        }
    }

    /**
     * Strip the prefix path from the Jql string passed in.
     *
     * @param jql Jira Query String
     * @return Copy of the Jql string with the prefix path stripped off.
     */
    public static String stripPrefix(String jql) {
        // Removes only the leading prefix, so "%p%%c%X" becomes "%c%X". A null argument throws
        // NullPointerException.
        if (jql.startsWith("%p%")) {
            return jql.substring("%p%".length());
        } else if (jql.startsWith("%c%")) {
            return jql.substring("%c%".length());
        } else if (jql.startsWith("%f%")) {
            return jql.substring("%f%".length());
        } else if (jql.startsWith("%b%")) {
            return jql.substring("%b%".length());
        } else {
            return jql;
        }
    }
}
