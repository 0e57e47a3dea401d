// Stand-in for the host (Jira): the REST resources of Jira's chart gadgets.
package host;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.servlet.descriptors.ServletFilterModuleDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST filter of Jira's gadgets plug-in ({@value #BUNDLE}), as other plug-ins reach it through
 * the OSGi registry: {@code GET <context>/rest/gadget/1.0/<chart>/generate} draws the chart of a
 * chart gadget over the issues of {@code projectOrFilterId} ({@code project-<id>} or
 * {@code filter-<id>}) that the signed-in user may browse, as a {@code width} x {@code height} PNG in
 * {@code <jira.home>/tmp/charts}, and answers JSON: {@code location} (the PNG's file name) and
 * {@code filterTitle} (the project's or filter's name). Charts: {@code recentlyCreated} (issues
 * created a period), {@code createdVsResolved} (created and resolved a period, {@code isCumulative}
 * for running totals), {@code timeSince} (issues a period by {@code dateField}: created, updated,
 * resolved, due), {@code averageage} (average age in days of the issues open at each period's end),
 * {@code resolutiontime} (average days to resolve the issues resolved a period) - each over the
 * last {@code daysprevious} days (30) in periods of {@code periodName} (hourly, daily, weekly,
 * monthly, quarterly, yearly; daily) - and {@code piechart} (issues by {@code statType}: statuses,
 * priorities, issuetype, assignees, reporter, project, resolution). Other requests pass down the
 * chain.
 */
public class HostGadgetRest implements Filter {
    private static final Logger log = LoggerFactory.getLogger(HostGadgetRest.class);
    /** The bundle (plug-in) of Jira's gadgets, and the class name its REST filter is registered under. */
    static final String BUNDLE = "com.atlassian.jira.gadgets-plugin";
    static final String REST_FILTER = "com.atlassian.plugins.rest.module.RestServletFilterModuleDescriptor";
    private static final Pattern GENERATE = Pattern.compile("/rest/gadget/1\\.0/(\\w+)/generate");
    private static final Pattern SOURCE = Pattern.compile("(project|filter)-(\\d+)");
    private static final double DAY = 86_400_000.0;
    private static final String ISSUES = "SELECT i.created, i.updated, i.resolutiondate, i.duedate, s.pname AS status, pr.pname AS priority,"
            + " t.pname AS issuetype, i.assignee, i.reporter, p.pname AS project, r.pname AS resolution FROM jiraissue i"
            + " LEFT JOIN issuestatus s ON s.id = i.issuestatus LEFT JOIN priority pr ON pr.id = i.priority"
            + " LEFT JOIN issuetype t ON t.id = i.issuetype LEFT JOIN project p ON p.id = i.project"
            + " LEFT JOIN resolution r ON r.id = i.resolution WHERE i.id IN ";

    private final HostTables tables;
    private final HostJqlSearch search;
    private final JiraAuthenticationContext authentication;
    private final JiraHome home;

    HostGadgetRest(HostTables tables, HostJqlSearch search, JiraAuthenticationContext authentication, JiraHome home) {
        this.tables = tables;
        this.search = search;
        this.authentication = authentication;
        this.home = home;
    }

    /** Offers the gadgets plug-in's REST filter in the bundle context's registry. */
    static void offer(HostServices services, HostDatabase database, List<PluginBundle.Offered> registry) {
        HostTables tables = new HostTables(database);
        HostJqlSearch search = new HostJqlSearch(tables,
                new HostSavedFilters(tables, (UserManager) services.getProvided().get(UserManager.class)),
                (PermissionManager) services.getProvided().get(PermissionManager.class));
        HostGadgetRest filter = new HostGadgetRest(tables, search,
                (JiraAuthenticationContext) services.getProvided().get(JiraAuthenticationContext.class),
                (JiraHome) services.getProvided().get(JiraHome.class));
        registry.add(new PluginBundle.Offered(REST_FILTER, BUNDLE, (ServletFilterModuleDescriptor) () -> filter));
    }

    /** One issue's values that the charts read. */
    private static final class Row {
        final Map<String, Object> values = new TreeMap<>();

        Date date(String field) {
            return (Date) values.get(field);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        Matcher generate = GENERATE.matcher(request.getRequestURI().substring(request.getContextPath().length()));
        if (!generate.matches()) {
            chain.doFilter(request, response);
            return;
        }
        Matcher source = SOURCE.matcher(String.valueOf(request.getParameter("projectOrFilterId")));
        if (!source.matches()) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, "errors", "No project or filter " + request.getParameter("projectOrFilterId"));
            return;
        }
        ApplicationUser user = authentication.getLoggedInUser();
        String title = tables.queryOne("project".equals(source.group(1)) ? "SELECT pname FROM project WHERE id = ?"
                : "SELECT filtername FROM searchrequest WHERE id = ?", rs -> rs.getString(1), Long.valueOf(source.group(2)));
        List<Row> issues;
        try {
            issues = issues(user, source.group(1) + " = " + source.group(2));
        } catch (SearchException | HostJqlParser.ParseException e) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, "errors", e.getMessage());
            return;
        }
        JFreeChart chart = chart(generate.group(1), request, issues);
        if (chart == null) {
            answer(response, HttpServletResponse.SC_NOT_FOUND, "errors", "No chart " + generate.group(1) + " of " + request.getParameter("statType"));
            return;
        }
        File charts = new File(home.getHome(), "tmp/charts");
        charts.mkdirs();
        String name = "jirachart-" + UUID.randomUUID() + ".png";
        ChartUtils.saveChartAsPNG(new File(charts, name), chart, number(request, "width", 400), number(request, "height", 300));
        log.debug("Gadget chart {} of {} issues: {}", generate.group(1), issues.size(), name);
        // This answer carries only the file name, title and size, unlike Jira's chart resources,
        // which also return an image map of the chart (and its name) and a link to the project or
        // filter.
        write(response, HttpServletResponse.SC_OK, json("location", name, "filterTitle", title,
                "width", number(request, "width", 400), "height", number(request, "height", 300)));
    }

    /** The issues the JQL finds for the user. */
    private List<Row> issues(ApplicationUser user, String jql) throws SearchException, HostJqlParser.ParseException {
        List<Long> ids = search.issueIds(user, HostJqlParser.parse(jql));
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return tables.query(ISSUES + "(" + HostTables.placeholders(ids.size()) + ")", rs -> {
            Row row = new Row();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                Object value = rs.getObject(c);
                if (value != null) {
                    row.values.put(rs.getMetaData().getColumnLabel(c), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                }
            }
            return row;
        }, ids.toArray());
    }

    /** The chart of the name over the issues; null for an unknown chart or pie statistic. */
    private JFreeChart chart(String name, HttpServletRequest request, List<Row> issues) {
        if ("piechart".equals(name)) {
            String field = pieField(request.getParameter("statType"));
            if (field == null) {
                return null;
            }
            DefaultPieDataset<String> dataset = new DefaultPieDataset<>();
            for (Row issue : issues) {
                String key = issue.values.containsKey(field) ? String.valueOf(issue.values.get(field)) : "None";
                dataset.setValue(key, dataset.getIndex(key) < 0 ? 1 : dataset.getValue(key).intValue() + 1);
            }
            return ChartFactory.createPieChart(null, dataset, true, false, false);
        }
        Class<? extends RegularTimePeriod> periodClass = periodClass(request.getParameter("periodName"));
        Date now = new Date();
        RegularTimePeriod first = RegularTimePeriod.createInstance(periodClass,
                new Date(now.getTime() - (long) (number(request, "daysprevious", 30) * DAY)), TimeZone.getDefault(), Locale.getDefault());
        List<RegularTimePeriod> periods = new ArrayList<>();
        for (RegularTimePeriod period = first; period.getStart().before(now); period = period.next()) {
            periods.add(period);
        }
        boolean cumulative = "true".equals(request.getParameter("isCumulative"));
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        switch (name) {
            case "recentlyCreated":
                dataset.addSeries(count("Created", periods, issues, "created", false));
                return ChartFactory.createXYBarChart(null, null, true, "Issues", dataset);
            case "createdVsResolved":
                dataset.addSeries(count("Created", periods, issues, "created", cumulative));
                dataset.addSeries(count("Resolved", periods, issues, "resolutiondate", cumulative));
                return ChartFactory.createTimeSeriesChart(null, null, "Issues", dataset);
            case "timeSince":
                String field = dateField(request.getParameter("dateField"));
                dataset.addSeries(count(field, periods, issues, field, cumulative));
                return ChartFactory.createXYBarChart(null, null, true, "Issues", dataset);
            case "averageage":
                dataset.addSeries(average("Average age", periods, period -> {
                    List<Double> ages = new ArrayList<>();
                    for (Row issue : issues) {
                        Date end = new Date(period.getEnd().getTime());
                        Date created = issue.date("created");
                        Date resolved = issue.date("resolutiondate");
                        if (created != null && !created.after(end) && (resolved == null || resolved.after(end))) {
                            ages.add((end.getTime() - created.getTime()) / DAY);
                        }
                    }
                    return ages;
                }));
                return ChartFactory.createXYBarChart(null, null, true, "Days", dataset);
            case "resolutiontime":
                dataset.addSeries(average("Resolution time", periods, period -> {
                    List<Double> days = new ArrayList<>();
                    for (Row issue : issues) {
                        Date created = issue.date("created");
                        Date resolved = issue.date("resolutiondate");
                        if (created != null && resolved != null && period.getStart().getTime() <= resolved.getTime()
                                && resolved.getTime() <= period.getEnd().getTime()) {
                            days.add((resolved.getTime() - created.getTime()) / DAY);
                        }
                    }
                    return days;
                }));
                return ChartFactory.createXYBarChart(null, null, true, "Days", dataset);
            default:
                return null;
        }
    }

    /** The issues whose date field falls in each period (running totals when cumulative). */
    private static TimeSeries count(String key, List<RegularTimePeriod> periods, List<Row> issues, String field, boolean cumulative) {
        TimeSeries series = new TimeSeries(key);
        int total = 0;
        for (RegularTimePeriod period : periods) {
            int count = 0;
            for (Row issue : issues) {
                Date date = issue.date(field);
                if (date != null && period.getStart().getTime() <= date.getTime() && date.getTime() <= period.getEnd().getTime()) {
                    count++;
                }
            }
            total += count;
            series.add(period, cumulative ? total : count);
        }
        return series;
    }

    /** The average of the values of each period (0 without values). */
    private static TimeSeries average(String key, List<RegularTimePeriod> periods, Function<RegularTimePeriod, List<Double>> values) {
        TimeSeries series = new TimeSeries(key);
        for (RegularTimePeriod period : periods) {
            series.add(period, values.apply(period).stream().mapToDouble(Double::doubleValue).average().orElse(0));
        }
        return series;
    }

    private static Class<? extends RegularTimePeriod> periodClass(String periodName) {
        switch (periodName == null ? "daily" : periodName) {
            case "hourly":
                return Hour.class;
            case "weekly":
                return Week.class;
            case "monthly":
                return Month.class;
            case "quarterly":
                return Quarter.class;
            case "yearly":
                return Year.class;
            default:
                return Day.class;
        }
    }

    private static String dateField(String dateField) {
        switch (dateField == null ? "created" : dateField) {
            case "updated":
                return "updated";
            case "resolved":
            case "resolutiondate":
                return "resolutiondate";
            case "duedate":
            case "due":
                return "duedate";
            default:
                return "created";
        }
    }

    private static String pieField(String statType) {
        switch (statType == null ? "" : statType) {
            case "statuses":
                return "status";
            case "priorities":
                return "priority";
            case "issuetype":
                return "issuetype";
            case "assignees":
                return "assignee";
            case "reporter":
                return "reporter";
            case "project":
                return "project";
            case "resolution":
                return "resolution";
            // Jira's pie chart also takes other statistic types, among them components, versions,
            // labels and custom fields; in this stub any of those gives null, so the request is
            // answered with a 404 instead of a chart.
            default:
                return null;
        }
    }

    private static int number(HttpServletRequest request, String parameter, int defaultValue) {
        try {
            return Integer.parseInt(request.getParameter(parameter));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void answer(HttpServletResponse response, int status, String key, String message) throws IOException {
        write(response, status, json(key, List.of(message)));
    }

    /** A JSON object of the keys and values. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void write(HttpServletResponse response, int status, JSONObject json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
