/*
 * Collects the Groovy closures a report script registers for each stage (config, query, result,
 * render, export) and gives scripts helper calls for issues, chart columns, JDBC, other reports,
 * persisted values, the current user, dashboards, agile data and dates. Each registration stores
 * the closure with a weight in its stage's list and makes that stage's customizer object, built
 * once in the constructor, the closure's delegate, so all closures of a stage act on one shared
 * object. Chart and table closures go into the render list but get the chart or table view
 * customizer as delegate. Almost all lookups go through the shared CustomizerContext. The direct
 * database helpers work only when the context holds no Groovy sandbox.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ColumnBinding;
import com.syverix.dataplane.ReportDataSetPayload;
import com.syverix.dataplane.customizer.api.ReportCustomizer;
import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.NamedItem;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.report.ReportGeneratorShow;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.Sprint;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.atlassian.jira.web.ExecutingHttpRequest;

import groovy.lang.Closure;
import groovy.sql.Sql;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ReportCustomizer}.
 */
@GroovySandboxAccessible
public class ReportCustomizerImpl implements ReportCustomizer {
    private static final Logger log = LoggerFactory.getLogger(ReportCustomizerImpl.class);

    private IssueManager issueManager;
    private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;

    /**
     * Shared source of managers, services, the current user and the connection factory; the same
     * context is also handed to the result, render, export and query customizers.
     */
    private CustomizerContext customizerContext;

    /**
     * Closures are appended in registration order and are not sorted here; the weight is only
     * stored. The getters return these live lists, not copies.
     */
    private List<ClosureAndWeight> configClosures;
    private List<ClosureAndWeight> resultClosures;
    private List<ClosureAndWeight> renderClosures;
    private List<ClosureAndWeight> exportClosures;
    private List<ClosureAndWeight> queryClosures;

    private ConfigCustomizerImpl configCustomizer;
    private QueryCustomizer queryCustomizer;
    private ResultCustomizerImpl resultCustomizer;
    private RenderCustomizerImpl renderCustomizer;
    private ExportCustomizerImpl exportCustomizer;

    /**
     * Backing map for setPersistedValue and getPersistedValue. setCustomizerPersistence swaps in
     * the caller's map, and later puts and gets then act on that map directly.
     */
    private Map<String, Object> customizerPersistence;
    /**
     * Starts false and changes only through noop(). getNoopValue exposes it, and nothing in this
     * class acts on it.
     */
    private boolean noopValue;

    public ReportCustomizerImpl(CustomizerContext customizerContext) {
        this.customizerContext = customizerContext;
        this.issueManager = customizerContext.getIssueManager();
        this.appPermissionsAndGroupsManager = customizerContext.getAppPermissionsAndGroupsManager();

        this.configClosures = new ArrayList<>();
        this.resultClosures = new ArrayList<>();
        this.renderClosures = new ArrayList<>();
        this.exportClosures = new ArrayList<>();
        this.queryClosures = new ArrayList<>();

        // Each stage customizer is created once per instance, so every closure registered for a
        // stage shares its delegate, and changes made by earlier closures are visible to later
        // ones.
        configCustomizer = new ConfigCustomizerImpl();
        resultCustomizer = new ResultCustomizerImpl(customizerContext);
        renderCustomizer = new RenderCustomizerImpl(customizerContext);
        exportCustomizer = new ExportCustomizerImpl(customizerContext);
        queryCustomizer = new QueryCustomizer(customizerContext);

        customizerPersistence = new HashMap<>();
        noopValue = false;
    }

    //
    // Getters
    //

    public List<ClosureAndWeight> getConfigClosures() {
        return configClosures;
    }

    List<ClosureAndWeight> getResultClosures() {
        return resultClosures;
    }

    List<ClosureAndWeight> getRenderClosures() {
        return renderClosures;
    }

    public List<ClosureAndWeight> getExportClosures() {
        return exportClosures;
    }

    List<ClosureAndWeight> getQueryClosures() {
        return queryClosures;
    }

    public RenderCustomizerImpl getRenderCustomizer() {
        return renderCustomizer;
    }

    public ConfigCustomizerImpl getConfigCustomizer() {
        return configCustomizer;
    }

    public QueryCustomizer getQueryCustomizer() {
        return queryCustomizer;
    }

    public ResultCustomizerImpl getResultCustomizer() {
        return resultCustomizer;
    }

    public ExportCustomizerImpl getExportCustomizer() {
        return exportCustomizer;
    }

    //
    // Closure customization methods
    //

    /**
     * Change the closure resolution strategy to {@link Closure#DELEGATE_FIRST} and give a temporary delegate.  This
     * causes the methods called within the closure to call the delegate first.
     */
    private static void setClosureContext(Closure closure, Object context) {
        // With DELEGATE_FIRST, unqualified calls inside the closure resolve against the stage
        // customizer before the script that defined it. A null context leaves the closure's
        // strategy and delegate as they were.
        if(context != null) {
            closure.setResolveStrategy(Closure.DELEGATE_FIRST);
            closure.setDelegate(context);
        }
    }

    /**
     * Returns one above the highest weight in the list. Because the search starts at -1, an empty
     * list yields 0. Weights 0, 5 and 2 yield 6. A list holding only -3 yields 0. Explicit weights
     * may repeat, since nothing checks for duplicates.
     */
    private int nextClosureWeight(List<ClosureAndWeight> closureAndWeights) {
        int maxWeight = -1;
        for(ClosureAndWeight weight : closureAndWeights) {
            if (weight.getWeight() > maxWeight) {
                maxWeight = weight.getWeight();
            }
        }
        return maxWeight + 1; // Return the new highest weight
    }

    @Override
    public void customizeConfig(Closure closure) {
        // The weightless overloads place the new closure after every closure already in that
        // stage's list.
        customizeConfig(nextClosureWeight(configClosures), closure);
    }

    @Override
    public void customizeConfig(int weight, Closure closure) {
        setClosureContext(closure, configCustomizer);
        configClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeQuery(Closure closure) {
        customizeQuery(nextClosureWeight(queryClosures), closure);
    }

    @Override
    public void customizeQuery(int weight, Closure closure) {
        setClosureContext(closure, queryCustomizer);
        queryClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeResult(Closure closure) {
        customizeResult(nextClosureWeight(resultClosures), closure);
    }

    @Override
    public void customizeResult(int weight, Closure closure) {
        setClosureContext(closure, resultCustomizer);
        resultClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeRender(Closure closure) {
        customizeRender(nextClosureWeight(renderClosures), closure);
    }

    @Override
    public void customizeRender(int weight, Closure closure) {
        setClosureContext(closure, renderCustomizer);
        renderClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeChart(int weight, Closure closure) {
        // Chart, table and plain render closures share renderClosures, so the automatic weight for
        // any of them counts all three kinds. The delegate is whatever
        // getOrCreateChartViewCustomizer returns, not the render customizer itself.
        setClosureContext(closure, renderCustomizer.getOrCreateChartViewCustomizer());
        renderClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeChart(Closure closure) {
        customizeChart(nextClosureWeight(renderClosures), closure);
    }

    @Override
    public void customizeTable(int weight, Closure closure) {
        setClosureContext(closure, renderCustomizer.getOrCreateTableViewCustomizer());
        renderClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeTable(Closure closure) {
        customizeTable(nextClosureWeight(renderClosures), closure);
    }

    @Override
    public void customizeExport(int weight, Closure closure) {
        setClosureContext(closure, exportCustomizer);
        exportClosures.add(new ClosureAndWeight(closure, weight));
    }

    @Override
    public void customizeExport(Closure closure) {
        customizeExport(nextClosureWeight(exportClosures), closure);
    }

    @Override
    public Issue getIssue(String issueKey) {
        // Returns the issue only when it exists and hasPermission(10, ...) passes for the current
        // user. Otherwise it returns null, so a caller cannot tell a missing issue from a hidden
        // one.
        MutableIssue issueObject = issueManager.getIssueObject(issueKey);
        if(issueObject != null) {
            if(appPermissionsAndGroupsManager.hasPermission(10, issueObject, customizerContext.getCurrentUser())) {
                return issueObject;
            }
        }
        return null;
    }

    @Override
    public void addSeriesColumn(DataColumn column) throws CustomizerSyntaxException {
        // The shorter overloads fill in null for the label and the issue-count column, then defer
        // to the three-argument form.
        addSeriesColumn(column, null, null);
    }

    @Override
    public void addSeriesColumn(DataColumn column, String label) throws CustomizerSyntaxException {
        addSeriesColumn(column, label, null);
    }

    @Override
    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn) throws CustomizerSyntaxException {
        renderCustomizer.getDataSourceCustomizer().addSeriesColumn(column, label, issueCountColumn);
    }

    @Override
    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn, DataColumnType labelType) throws CustomizerSyntaxException {
        // This overload passes ColumnBinding.EMPTY as the binding, while the DataViewFormat
        // overloads below pass null in that position.
        renderCustomizer.getDataSourceCustomizer().addSeriesColumn(column, label, issueCountColumn, ColumnBinding.EMPTY, labelType);
    }

    @Override
    public void addSeriesColumn(DataColumn column, String label, DataColumn issueCountColumn, DataViewFormat dataViewFormat) throws CustomizerSyntaxException {
        renderCustomizer.getDataSourceCustomizer().addSeriesColumn(column, label, issueCountColumn, null, dataViewFormat);
    }

    @Override
    public void addCategoryColumn(DataColumn column, String label, DataColumn issueCountColumn, DataViewFormat dataViewFormat, DataColumnType labelType, DataColumn categoryColumn) throws CustomizerSyntaxException {
        // A category column is added through the data source customizer's addSeriesColumn, with
        // categoryColumn as the final argument.
        renderCustomizer.getDataSourceCustomizer().addSeriesColumn(column, label, issueCountColumn, null, dataViewFormat, labelType, categoryColumn);
    }

    @Override
    public void addSeriesSegmentColumns(List<DataColumn> columns) throws CustomizerSyntaxException {
        renderCustomizer.getDataSourceCustomizer().addSeriesSegmentColumns(columns);
    }

    @Override
    public void removeSeriesColumns() {
        renderCustomizer.getDataSourceCustomizer().removeSeriesColumns();
    }

    @Override
    public void noop(boolean value) {
        noopValue = value;
    }

    public boolean getNoopValue() {
        return noopValue;
    }

    /**
     * Only the closure lists are emptied. The stage customizers, noop flag and persisted values
     * keep their state, and automatic weights restart at 0.
     */
    public void clearAllCustomizerClosures() {
        configClosures.clear();
        resultClosures.clear();
        renderClosures.clear();
        exportClosures.clear();
        queryClosures.clear();
    }

    //
    // JDBC functionality
    //

    @Override
    public Connection getConnection(String url, String user, String pass) throws SQLException {
        // The sandbox check runs before URL parsing, so with a sandbox present even an unknown URL
        // fails with IllegalStateException.
        requireSandboxDisabled();
        ArsenaleDbType type;
        // The database type is picked by URL prefix. A URL starting with jdbc:postgresql: maps to
        // PGSQL. SQL Server is recognised only through the jdbc:jtds:sqlserver: prefix, and any
        // other prefix raises IllegalArgumentException.
        if (url.startsWith("jdbc:mysql:")) {
            type = ArsenaleDbType.MySQL;
        } else if (url.startsWith("jdbc:postgresql:")) {
            type = ArsenaleDbType.PGSQL;
        } else if (url.startsWith("jdbc:oracle:")) {
            type = ArsenaleDbType.Oracle;
        } else if (url.startsWith("jdbc:jtds:sqlserver:")) {
            type = ArsenaleDbType.MSSQL;
        } else {
            throw new IllegalArgumentException("Unknown database type: " + url);
        }
        return customizerContext.getConnectionFactory().getJdbcConnection(type, url, user, pass);
    }

    @Override
    @SneakyThrows
    public void withSql(String jndiName, Closure closure) {
        requireSandboxDisabled();

        DataSource dataSource;

        // Look up the data source with the classloader that loaded ComponentAccessor
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(ComponentAccessor.class.getClassLoader());
            InitialContext initialContext = new InitialContext();
            dataSource = (DataSource) initialContext.lookup(jndiName);
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }

        if (dataSource == null) {
            // @SneakyThrows lets this and the checked naming exceptions from the lookup escape
            // although the method declares none.
            throw new CustomizerException("Could not find requested JNDI name: " + jndiName);
        }

        Sql sql = new Sql(dataSource);
        try {
            // Only the delegate is set; unlike the stage closures, the resolve strategy is left as
            // the closure has it.
            closure.setDelegate(sql);
            closure.call();
        } finally {
            // Closing in finally releases the Sql object whether the closure returns normally or
            // throws.
            sql.close();
        }
    }

    @Override
    @SneakyThrows
    public void withSql(String url, String user, String pass, Closure closure) {
        requireSandboxDisabled();

        // getConnection repeats the sandbox check and rejects unknown URL prefixes before any
        // connection is opened.
        Connection conn = getConnection(url, user, pass);
        Sql sql = null;
        try {
            sql = new Sql(conn);
            closure.setDelegate(sql);
            closure.call();
        } finally {
            // The connection is closed first, then the Sql wrapper. If the Sql constructor throws,
            // sql stays null and only the connection is closed.
            conn.close();
            if (sql != null) {
                sql.close();
            }
        }
    }

    //
    // Misc functionality
    //

    @Override
    public Set<String> jql(String jqlQuery) {
        // Runs the JQL as the current user through the context's converter and returns the
        // resulting issue keys.
        return customizerContext.getJqlConverter().getIssueKeysFromJql(customizerContext.getCurrentUser(), jqlQuery);
    }

    @Override
    public Matrix runReport(String guid) throws CustomizerException {
        try {
            // Generates the report with the given guid, using the context's connection, context
            // path and session and a freshly created session UUID. The remaining literal arguments
            // are fixed for every call.
            ReportDataSetPayload payload = customizerContext.getReportGenerator().generateReportForGadget(
                customizerContext.getConn(),
                guid,
                customizerContext.getContextPath(),
                customizerContext.getSession(),
                AppUtil.getNewSessionUuid(),
                2.0,
                0,
                0,
                false,
                ReportGeneratorShow.BOTH,
                false,
                false,
                true
            );

            // A missing result set or a missing primary query result gives null instead of a
            // Matrix. Any exception, checked or unchecked, is rethrown wrapped in
            // CustomizerException.
            if (payload.getResultSet() == null
                    || payload.getResultSet().getPrimaryQueryResult() == null) {
                return null;
            } else {
                return payload.getResultSet().getPrimaryQueryResult().getMatrix();
            }
        } catch (Exception e) {
            throw new CustomizerException("Encountered error running report", e);
        }
    }

    private void requireSandboxDisabled() {
        // The sandbox counts as enabled whenever the context returns a non-null sandbox object.
        if (customizerContext.getGroovySandbox() != null) {
            throw new IllegalStateException("This method may not be called when the Groovy sandbox is enabled");
        }
    }

    //
    // Persisted values
    //

    public Map<String, Object> getCustomizerPersistence() {
        return customizerPersistence;
    }

    public void setCustomizerPersistence(Map<String, Object> customizerPersistence) {
        this.customizerPersistence = customizerPersistence;
    }

    @Override
    public void setPersistedValue(String key, Object value) {
        customizerPersistence.put(key, value);
    }

    @Override
    public Object getPersistedValue(String key) {
        return customizerPersistence.get(key);
    }

    //
    // Currently authenticated user
    //

    @Override
    public AppUser getCurrentUser() {
        return customizerContext.getCurrentUser();
    }

    @Override
    public User getCurrentUserObject() {
        // Converts the context's AppUser with AppUser.toUser rather than asking the context again.
        return AppUser.toUser(getCurrentUser());
    }

    @Override
    public String getCurrentUsername() {
        AppUser currentUser = getCurrentUser();
        return currentUser != null ? currentUser.getName() : null;
    }

    @Override
    public TimeZone getCurrentUserTimeZone() {
        return customizerContext.getCurrentUserTimeZone();
    }

    @Override
    public Locale getCurrentUserLocale() {
        return customizerContext.getCurrentUserLocale();
    }

    @Override
    public String getContextPath() {
        return customizerContext.getContextPath();
    }

    @Override
    public String getDashboardName() {
        PortalPage currentDashboardPage = getCurrentDashboardPage();
        return (currentDashboardPage != null) ? currentDashboardPage.getName() : null;
    }

    @Override
    public String getDashboardDescription() {
        PortalPage currentDashboardPage = getCurrentDashboardPage();
        return (currentDashboardPage != null) ? currentDashboardPage.getDescription() : null;
    }

    /**
     * Resolution chain: the request's referer header gives a URL, its mid query parameter gives a
     * gadget ID, and a scan of all dashboards finds the page holding that gadget. A failure at any
     * step returns null, so the dashboard name and description become null too.
     */
    private PortalPage getCurrentDashboardPage() {
        Long gadgetId = getGadgetIdFromReferrer();
        if(gadgetId == null)
            return null;

        return getDashboardPageFromGadgetId(gadgetId);
    }

    private Long getGadgetIdFromReferrer() {
        HttpServletRequest req = ExecutingHttpRequest.get();
        // The header name follows the HTTP spelling "referer".
        String referrer = req.getHeader("referer");
        if(referrer == null)
            return null;

        try {
            URL referrerUrl = new URL(referrer);
            Map<String, String> queryStringMap = splitQuery(referrerUrl);
            // For a referer whose query is mid=10200&x=1, splitQuery gives {mid=10200, x=1} and
            // this returns 10200. A non-numeric mid throws NumberFormatException, which is caught
            // below, logged at debug level and turned into null.
            String midString = queryStringMap.get("mid");
            if(midString == null)
                return null;
            else
                return Long.parseLong(midString);
        } catch (MalformedURLException | UnsupportedEncodingException | NumberFormatException ex) {
            log.debug("Could not extract gadget ID referrer header", ex);
            return null;
        }
    }

    private PortalPage getDashboardPageFromGadgetId(long gadgetId) {
        // Get the list of all dashboard pages
        List<PortalPage> portalPages = EnclosedIterable.Functions.toList(customizerContext.getPortalPageManager().getAll());

        ApplicationUser user = AppUser.toApplicationUser(customizerContext.getCurrentUser());

        for(PortalPage dashboardPage : portalPages) {
            // A service context is built per page from the current user and is used to read that
            // page's gadget layout.
            JiraServiceContext serviceContext = new JiraServiceContextImpl(user);

            // Loop through this dashboard's gadgets (aka "portlets") looking for the matching one.
            List<List<PortletConfiguration>> portletConfigColumns =
                    customizerContext.getPortalPageService().getPortletConfigurations(serviceContext, dashboardPage.getId());

            for(List<PortletConfiguration> portletConfigurations : portletConfigColumns) {
                for(PortletConfiguration portletConfig : portletConfigurations) {
                    // This is the one
                    if(portletConfig.getId().longValue() == gadgetId) {
                        return dashboardPage;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Splits the query at '&' and each pair at its first '=', then URL-decodes both sides as
     * UTF-8. For mid=1&a=b%20c this gives {mid=1, a="b c"}. A later repeat of a key overwrites the
     * earlier value, and a URL without a query gives an empty map.
     */
    private static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(
                    URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
            );
        }
        return query_pairs;
    }

    //
    // Agile functionality
    //

    @Override
    public List<Sprint> getSprints(int maxResults, String query, boolean excludeCompleted) {
        // The proxy takes the query before maxResults, the reverse of this method's parameter
        // order, and the current user is passed along.
        return customizerContext.getJiraAgileProxy().getSprints(customizerContext.getCurrentUser(), query, maxResults, excludeCompleted);
    }

    @Override
    public List<NamedItem> getBoards() {
        // Boards are the proxy's rapid views for the current user.
        return customizerContext.getJiraAgileProxy().getRapidViews(customizerContext.getCurrentUser());
    }

    //
    // Various utilities
    //

    @Override
    public String isoDate(Calendar cal) {
        // The Calendar overload relies on the calendar alone, the plain Date overload uses the
        // current user's time zone, and the three-argument form uses the zone given.
        return AppUtil.isoDate(cal);
    }

    @Override
    public String isoDate(Date date) {
        return AppUtil.isoDate(date, customizerContext.getCurrentUserTimeZone());
    }

    @Override
    public String isoDate(Date date, TimeZone timeZone) {
        return AppUtil.isoDate(date, timeZone);
    }

}
