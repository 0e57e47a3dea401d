/*
 * Runs reports: it resolves a template key or saved report id to a template, turns config
 * selections into ReportParameters, selects views and groupings, builds one QueryConfig per query
 * template section, executes them into a QueryResultSet, renders it in the requested format and
 * stores it for later drilldowns. Customizers run at fixed points: query customizers on
 * parameters, secure query customizers on configs, result customizers on results, then render and
 * export customizers while rendering. A ReportRequestState shared with cancelRunningReport is
 * polled between stages, so a cancel yields an empty transport. Drilldown queries run as
 * background tasks through executeBackgroundQueryConfig, and generateDrilldown turns a cell
 * reference into sorted issue keys.
 */
package com.syverix.dataplane.report;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.CalculatedValueHolder;
import com.syverix.dataplane.ColumnPair;
import com.syverix.dataplane.ColumnSpec;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.CustomFieldRidRegistry;
import com.syverix.dataplane.FilterCollection;
import com.syverix.dataplane.FilterHolder;
import com.syverix.dataplane.BinaryFilterNode;
import com.syverix.dataplane.LeafFilterNode;
import com.syverix.dataplane.FixedJoinClause;
import com.syverix.dataplane.JoinClause;
import com.syverix.dataplane.UnconfiguredHistoricalJoin;
import com.syverix.dataplane.QueryDefinition;
import com.syverix.dataplane.ProjectIssueColumns;
import com.syverix.dataplane.GroupingEntry;
import com.syverix.dataplane.ViewEntry;
import com.syverix.dataplane.ReportExecution;
import com.syverix.dataplane.ReportCalculatedValueHelper;
import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.ReportCustomFieldCatalog;
import com.syverix.dataplane.ReportDescriptionBuilder;
import com.syverix.dataplane.ReportDataSetPayload;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.QueryExecutionContext;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.ViewType;
import com.syverix.dataplane.RapidViewIndex;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.MatrixRowColumn;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.QueryExecutor;
import com.syverix.dataplane.UserScope;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.customizer.ChartDataSourceCustomizer;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerManager;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.customizer.ExportCustomizerImpl;
import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.JqlOption;
import com.syverix.dataplane.ReportConfigOptionType;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.ReportContext;
import com.syverix.dataplane.ReportLayout;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.SavedReportConfig;
import com.syverix.dataplane.ReportView;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.groovy.GroovyCalculatedValueScript;
import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.QueryFactory;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.jql.JqlConverter;
import com.syverix.dataplane.query.jql.SyntheticDatabaseTableException;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryLimitExceededException;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.result.QueryResultSetManager;
import com.syverix.dataplane.query.result.QueryResultSetNotFoundException;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigGenerator;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.config.spec.ReportConfigOptionStatusFilterSpec;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.drilldown.DrilldownNotFoundException;
import com.syverix.dataplane.report.drilldown.DrilldownRowNotFoundException;
import com.syverix.dataplane.report.drilldown.DrilldownSupport;
import com.syverix.dataplane.report.generator.CalculatedValueDefinition;
import com.syverix.dataplane.report.generator.ReportCalculatedValueManager;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.rest.transport.ConfigOptionsTransport;
import com.syverix.dataplane.rest.transport.ReportDataSetTransport;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.JiraAgileProxy;
import com.syverix.dataplane.util.ParsedDateRange;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.TempFileManager;
import com.syverix.dataplane.util.UserDateHelper;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This is the main entry point for running reports.
 */
@Component
public class ReportGenerator {
    private static final Logger log = LoggerFactory.getLogger(ReportGenerator.class);

    private QueryFactory queryFactory;

    private ReportTemplateManager reportTemplateManager;

    private SavedReportManager savedReportManager;

    private I18nResolver i18nResolver;

    private SoyTemplateRenderer soyTemplateRenderer;

    private AvatarService avatarService;

    private CustomFieldTrackerManager customFieldTrackerManager;

    private QueryResultSetManager queryResultSetManager;

    private ChartUtil chartUtil;

    private AppContextAutowire appContextAutowire;

    private ReportConfigGenerator reportConfigGenerator;

    private AppUserManager appUserManager;

    private AuthorizationManager authorizationManager;

    private ArsenaleConnectionFactory arsenaleConnectionFactory;

    private AppUtil appUtil;

    private BackgroundReportGeneratorManager backgroundReportGeneratorManager;

    private ConfigManager configManager;

    private ReportRequestStateManager reportRequestStateManager;

    private TempFileManager tempFileManager;

    private JqlConverter jqlConverter;

    private CustomizerManager customizerManager;

    private StatusManager statusManager;

    private TempTableManager tempTableManager;

    private DelegatingDataManager delegatingDataManager;

    private UserDateHelper userDateHelper;

    private JiraAgileProxy jiraAgileProxy;

    private GroovyManager groovyManager;

    private ReportCalculatedValueManager reportCalculatedValueManager;

    /**
     * Context path read once by the constructor; it is the only path available to the public
     * generateReport(String, ...) entry point, which runs without any HTTP request or session to
     * take a path from.
     */
    private String servletContextPath;

    /**
     * The servlet context factory is used only to read the context path here and is not kept, so
     * every later use of servletContextPath sees the value captured at construction time.
     */
    public ReportGenerator(
        AppContextAutowire appContextAutowire,
        QueryFactory queryFactory, 
        ReportTemplateManager reportTemplateManager,
        SavedReportManager savedReportManager,
        @ComponentImport I18nResolver i18nResolver,
        @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
        @ComponentImport AvatarService avatarService,
        CustomFieldTrackerManager customFieldTrackerManager,
        QueryResultSetManager queryResultSetManager,
        ChartUtil chartUtil,
        ReportConfigGenerator reportConfigGenerator,
        AppUserManager appUserManager,
        AuthorizationManager authorizationManager,
        ArsenaleConnectionFactory arsenaleConnectionFactory,
        AppUtil appUtil,
        BackgroundReportGeneratorManager backgroundReportGeneratorManager,
        ConfigManager configManager,
        ReportRequestStateManager reportRequestStateManager,
        JqlConverter jqlConverter, 
        CustomizerManager customizerManager,
        @ComponentImport StatusManager statusManager,
        TempTableManager tempTableManager,
        TempFileManager tempFileManager,
        DelegatingDataManager delegatingDataManager,
        UserDateHelper userDateHelper,
        JiraAgileProxy jiraAgileProxy,
        @ComponentImport ServletContextFactory servletContextFactory,
        GroovyManager groovyManager,
        ReportCalculatedValueManager reportCalculatedValueManager) {
            
        this.appContextAutowire = appContextAutowire;
        this.queryFactory = queryFactory;
        this.reportTemplateManager = reportTemplateManager;
        this.savedReportManager = savedReportManager;
        this.i18nResolver = i18nResolver;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.avatarService = avatarService;
        this.customFieldTrackerManager = customFieldTrackerManager;
        this.queryResultSetManager = queryResultSetManager;
        this.chartUtil = chartUtil;
        this.reportConfigGenerator = reportConfigGenerator;
        this.appUserManager = appUserManager;
        this.authorizationManager = authorizationManager;
        this.arsenaleConnectionFactory = arsenaleConnectionFactory;
        this.appUtil = appUtil;
        this.backgroundReportGeneratorManager = backgroundReportGeneratorManager;
        this.configManager = configManager;
        this.reportRequestStateManager = reportRequestStateManager;
        this.jqlConverter = jqlConverter;
        this.customizerManager = customizerManager;
        this.statusManager = statusManager;
        this.tempTableManager = tempTableManager;
        this.tempFileManager = tempFileManager;
        this.delegatingDataManager = delegatingDataManager;
        this.userDateHelper = userDateHelper;
        this.jiraAgileProxy = jiraAgileProxy;
        this.groovyManager = groovyManager;
        this.reportCalculatedValueManager = reportCalculatedValueManager;
        
        this.servletContextPath = servletContextFactory.getServletContext().getContextPath();
    }

    /**
     * Returns the first grouping whose key equals findKey; a miss throws
     * InvalidReportRequestException naming the key, because addOneView has no fallback date basis
     * from which to build the historical join.
     */
    private QueryGrouping findDateBasisByKey(List<QueryGrouping> dateBases, String findKey) throws InvalidReportRequestException{
        for (QueryGrouping q : dateBases) {
            if (q.getKey().equals(findKey)) return q;
        }
        throw new InvalidReportRequestException("Selected date basis not found: " + findKey);
    }
    
    /**
     * Same first-match lookup, for the historical view chosen through
     * masterControlHistoricalGrouping; addOneView calls it only when that parameter was set, so a
     * miss means the selection names a view not allowed for this template.
     */
    private QueryView findUnconfigedViewByKey(List<QueryView> views, String findKey) throws InvalidReportRequestException{
        for (QueryView q : views) {
            if (q.getKey().equals(findKey)) return q;
        }
        throw new InvalidReportRequestException("Selected historical view not found: " + findKey);
    }

    /**
     * Returns null instead of throwing so each caller can word its own error. nameKey is the
     * receiver of equals and must be non-null, while a grouping whose key is null simply never
     * matches.
     */
    private static GroupingEntry findQueryGroupingByKey(List<GroupingEntry> groupings, String nameKey) {
        for (GroupingEntry q : groupings) {
            final QueryGrouping g = q.getGrouping();
            if (nameKey.equals(g.getKey())) return q;
        }
        return null;
    }

    /**
     * Builds one selection per config option from its default value, so the runs without user
     * input (saved report, gadget and dashboard export) use the defaults the config form would
     * show. Each default list is copied into a fresh ArrayList; a null default stays null rather
     * than becoming an empty list, and extra parameters pass through unchanged.
     */
    private List<ReportConfigSelection> convertDefaultOptionsToSelections(ConfigOptionsTransport optionsTransport) {
        List<ReportConfigSelection> selectionList = new ArrayList<ReportConfigSelection>();
        for (ReportConfigOption o : optionsTransport.getConfigOptions()) {
            selectionList.add(new ReportConfigSelection(o.getKey(), o.getDefaultValue() == null ? null : new ArrayList<String>(o.getDefaultValue()), o.getExtraParameters()));
        }
        return selectionList;
    }
    
    /**
     * Runs a saved report with its default options on a connection opened and closed here. The
     * fixed arguments below select no dataplane permission check, drilldown disabled, both parts
     * shown, a device pixel ratio of 2.0, zero width and height, no external gadget session, and
     * the connection left open for the finally block to close. Errors from loading the config
     * options come back as an error transport rather than an exception.
     */
    @SneakyThrows
    public ReportDataSetTransport generateReport(String savedReportId, ReportFormat reportFormat, boolean renderAsVector, OutputStream renderOutputStream) throws InvalidReportObjectException, InvalidQueryTemplateException, SQLException, PermissionException, InvalidReportRequestException, SavedReportNotFoundException, InvalidSavedReportException, SyntheticDatabaseTableException, UserVisibleInputFormatException, CustomizerException {
        PooledConnection conn = null;
        try {
            conn = arsenaleConnectionFactory.getDefaultConnection();
            // No session exists on this path; the null session is handed to config loading,
            // request state lookup, temp file registration and result storage alike.
            HttpSession session = null;
            ConfigOptionsTransport out2 = reportConfigGenerator.getReportConfigOptions(conn, savedReportId, servletContextPath, session);
            if (out2.hasErrors()) {
                return new ReportDataSetTransport(out2.getErrors());
            }
            
            return generateReport(conn, savedReportId,
                                  convertDefaultOptionsToSelections(out2),
                                  AppUtil.getNewSessionUuid(),
                                  savedReportId,
                                  servletContextPath,
                                  session,
                                  reportFormat,
                                  false,
                                  DrilldownSupport.DISABLED, 
                                  ReportGeneratorShow.BOTH, 
                                  2.0, 
                                  0, 
                                  0,
                                  false,
                                  false,
                                  renderAsVector,
                                  renderOutputStream).getDataSetTransport();
        } finally {
            // Closing in finally returns the connection whether the report succeeds, returns an
            // error transport or throws; closeConnectionWhenDone was passed as false, so
            // generateReport has not released it itself.
            AppUtil.optionallyCloseConnectionEatExceptions(conn);
        }
    }
    
    /**
     * The wallboard flag decides both format and drilldown: a wallboard gets HTML_GADGET_WALLBOARD
     * with drilldown disabled, a normal gadget gets HTML_GADGET with ENABLED_DEFERRED so its
     * drilldown query waits as a queued task. isWallboard is unboxed and must not be null. The
     * caller owns conn unless closeConnectionWhenDone asks generateReport to release it after the
     * result customizers. The returned payload keeps the QueryResultSet, unlike the transport-only
     * returns of the other entry points.
     */
    public ReportDataSetPayload generateReportForGadget(PooledConnection conn, String savedReportId,
                                                        String contextPath,
                                                        HttpSession session,
                                                        String sessionUuid,
                                                        double devicePixelRatio,
                                                        int width,
                                                        int height,
                                                        Boolean isWallboard,
                                                        ReportGeneratorShow show,
                                                        Boolean closeConnectionWhenDone, 
                                                        boolean isExternalGadgetSession,
                                                        boolean renderAsVector) throws InvalidReportObjectException, InvalidQueryTemplateException, PermissionException, InvalidReportRequestException, SavedReportNotFoundException, InvalidSavedReportException, SyntheticDatabaseTableException, UserVisibleInputFormatException, CustomizerException {
        ConfigOptionsTransport out2 = reportConfigGenerator.getReportConfigOptions(conn, savedReportId, contextPath, session);
        if (out2.hasErrors()) {
            return new ReportDataSetPayload(new ReportDataSetTransport(out2.getErrors()), null);
        }
        return generateReport(conn, savedReportId,
                              convertDefaultOptionsToSelections(out2),
                              sessionUuid,
                              savedReportId,
                              contextPath, 
                              session,
                              isWallboard ? ReportFormat.HTML_GADGET_WALLBOARD : ReportFormat.HTML_GADGET, 
                              false,
                              isWallboard ? DrilldownSupport.DISABLED : DrilldownSupport.ENABLED_DEFERRED, 
                              show, 
                              devicePixelRatio,
                              width,
                              height, 
                              closeConnectionWhenDone,
                              isExternalGadgetSession,
                              renderAsVector,
                              null);
    }
    
    /**
     * Generate a report as PDF for dashboard export, using the default values of the report's config options.
     */
    public ReportDataSetTransport generateReportForDashboardExport(PooledConnection conn, String savedReportId, 
                                                                   String contextPath, HttpSession session,
                                                                   ReportGeneratorShow show, 
                                                                   int width, int height)
    throws InvalidReportObjectException, InvalidQueryTemplateException, PermissionException, InvalidReportRequestException, SavedReportNotFoundException, InvalidSavedReportException, SyntheticDatabaseTableException, UserVisibleInputFormatException, CustomizerException {
        // Config options are loaded for the saved report first; any errors short-circuit into an
        // error transport before a single query runs.
        ConfigOptionsTransport out2 = reportConfigGenerator.getReportConfigOptions(conn, savedReportId, contextPath, session);
        if (out2.hasErrors()) {
            return new ReportDataSetTransport(out2.getErrors());
        }
        
        // Renders PDF with drilldown disabled, a fresh session UUID, device pixel ratio 2.0 and
        // renderAsVector true; the forceRaster system property checked in
        // generateReportFromQueryResultSet can still switch the charts to raster.
        ReportDataSetPayload out = generateReport(conn, savedReportId, 
                              convertDefaultOptionsToSelections(out2),
                              AppUtil.getNewSessionUuid(),
                              savedReportId,
                              contextPath,
                              session,
                              ReportFormat.PDF,
                              false,
                              DrilldownSupport.DISABLED, 
                              show,
                              2.0,
                              width,
                              height,
                              false,
                              false,
                              true,
                              null);

        return out != null ? out.getDataSetTransport() : null;
    }

    /**
     * Runs the queries of a report template (or saved report), renders the result in the requested format and stores
     * the resulting QueryResultSet so that drilldowns can be performed against it later.
     */
    @SneakyThrows
    public ReportDataSetPayload generateReport(
            PooledConnection conn,
            String reportId,
            List<ReportConfigSelection> reportConfigSelections,
            String sessionUuid, 
            String fromSavedReportId, 
            String contextPath, 
            HttpSession session,
            ReportFormat requestedReportFormat, 
            Boolean requireDataplaneUserPermission, 
            DrilldownSupport drilldownSupport, 
            ReportGeneratorShow show, 
            double devicePixelRatio, 
            int width, 
            int height,
            Boolean closeConnectionWhenDone, 
            boolean isExternalGadgetSession, 
            boolean renderAsVector,
            OutputStream renderOutputStream) throws InvalidReportObjectException, PermissionException, InvalidReportRequestException, SavedReportNotFoundException, InvalidSavedReportException, SyntheticDatabaseTableException, UserVisibleInputFormatException, CustomizerException {

        // Checked before anything else so an unauthorised user triggers no queries; the Boolean is
        // unboxed, so callers must pass a non-null value.
        if (requireDataplaneUserPermission) {
            authorizationManager.verifyReportUserAuthorization();
        }

        // Resolves either a template key or a saved report id. templateKey is always the
        // template's own key, while reportId stays as given and later tells the renderer whether
        // this run came from a saved report.
        ReportTemplateAndProperties ret = getReportTemplateAndPropertiesFromReportKeyOrSavedReportId(reportId);
        ReportConfigs reportTemplate = ret.getTemplate();
        String templateKey = ret.getKey();
        ReportProperties properties = ret.getProperties();
        // Fetching the request state also cancels queries still running for the same session UUID,
        // so a new run on the same view supersedes the older one.
        ReportRequestState reportRequestState = reportRequestStateManager.fetchOrCreateRequestStateAndCancelOldQueries(session, sessionUuid, isExternalGadgetSession, conn);
        tempFileManager.registerLazyFileDeleterForSession(session);

        // The id is generated before any query runs because every QueryExecutor is created with it
        // and the empty drilldown placeholder below is stored under it.
        final String queryResultSetId = QueryResultSet.generateQueryResultSetId();

        // Resets the "report" profiler context so the dump in the outer finally block covers only
        // this run.
        Profiler.resetContext("report");
        try {
            // begin is paired with end in the outer finally; between the two, cancelRunningReport
            // can flag this state and cancel any statement registered by executeQueryConfig.
            reportRequestState.begin(); // so that it can be properly canceled
            Profiler.startSection("report", "ReportGenerator");

            Profiler.startSection("report", "ReportGenerator:setup");

            final List<QueryTemplate> queryTemplateQueryViewsForEachReport;
            try {
                // Every query template section of the report, in the order ReportLayout and
                // generateQueryConfigs later iterate them; a lookup failure becomes a request
                // error that carries the key.
                queryTemplateQueryViewsForEachReport = reportTemplateManager.getAllQueryTemplatesForReportTemplateByKey(templateKey);
            } catch (InvalidQueryTemplateException e) {
                throw new InvalidReportRequestException("Could not find underlying query template for report key: " + templateKey + ": " + e);
            }

            // The catalog supplies dynamic groupings and views for custom fields, worklogs and
            // history; the same instance feeds the layout and the view and grouping selection
            // below.
            final ReportCustomFieldCatalog catalog = new ReportCustomFieldCatalog(reportTemplate, i18nResolver, conn, customFieldTrackerManager, arsenaleConnectionFactory, delegatingDataManager);

            final ReportLayout layout = new ReportLayout(reportTemplate, queryTemplateQueryViewsForEachReport, catalog, i18nResolver, drilldownSupport);

            // Selections pass through the template's mergeSelections before parameters are built,
            // and the merged list is also what the ReportDescriptor records.
            reportConfigSelections = reportTemplate.mergeSelections(reportConfigSelections);

            final ReportParameters reportParameterSpec = new ReportParameters(reportConfigSelections, 
                    appUserManager.getCurrentUserTimeZone(), 
                    appUserManager.getCurrentUserLocale(),
                    i18nResolver,
                    configManager);
            // Status filter selections are applied to the parameters right after construction,
            // before any customizer sees them.
            ReportConfigOptionStatusFilterSpec.applyStatusFilter(statusManager, reportParameterSpec, reportConfigSelections);

            final String groovyScript = reportParameterSpec.getScript();
            // One customizer context serves the whole run: query, secure query, result, render and
            // export customizers, plus the secure query customizer, time zone and locale that each
            // query execution reads from it.
            final CustomizerContext customizerContext =
                customizerManager.createCustomizerContext(this, conn, reportTemplate, groovyScript, session, contextPath, fromSavedReportId);

            // now execute any query customizers and script customizers on the parameters
            Profiler.startSection("report", "ReportGenerator:setup:runQueryCustomizers");

            // Query customizers may change parameters and layout, so they run before
            // applyMasterControlSettings and before constructSelectedQueryViewList reads the
            // master control values.
            customizerManager.runQueryCustomizers(
                    customizerContext,
                    reportParameterSpec, layout);
            reportParameterSpec.applyMasterControlSettings();
            Profiler.endSection("report", "ReportGenerator:setup:runQueryCustomizers");

            log.debug("Calling report generator for session ID " + sessionUuid);

            // Holds the JQL and synthetic field tables, the row limit and the post-execute cleanup
            // statements; calculated values and JQL conversion fill it before the queries run, and
            // its cleanup runs in the inner finally.
            QueryExecutionContext transformationData = new QueryExecutionContext();

            try {
            	// Built once per run and reused for JQL conversion here and for the automatic
            	// description during rendering.
            	RapidViewIndex jqlContext = createJqlConversionContext();

                final List<QueryConfig> queryConfigs;
                final QueryResultSet queryResultSet;
                try {
                    // Filled by processCalculatedValues with calculated value key to RID, then
                    // turned into replacement tokens for every query by
                    // createCustomFieldAndCalculatedValueRidReplacementMap.
                    final HashMap<Long, Integer> calculatedValueFieldToRidMap = new HashMap<Long, Integer>();

                    // Must run before the view and grouping lists are built: it adds each
                    // calculated value as an extra column and an extra grouping of the primary
                    // template, which is what lets masterControlViews and the grouping parameters
                    // name them.
                    final List<CalculatedValueDefinition> calculatedValues = processCalculatedValues(reportParameterSpec, layout, session, contextPath, reportRequestState, conn, transformationData, reportTemplate.getQuery(), calculatedValueFieldToRidMap, fromSavedReportId);

                    // Views come before groupings: view construction reads the master control date
                    // basis and grouping and sets the title, subtitle and caption that
                    // generateQueryConfigs uses.
                    constructSelectedQueryViewList(layout, reportParameterSpec, catalog);

                    constructSelectedQueryGroupingList(layout, reportParameterSpec, catalog);

                    Profiler.endSection("report", "ReportGenerator:setup");

                    Profiler.startSection("report", "ReportGenerator:construct QueryConfig");
                    // One config per section, plus a separate drilldown config for each section
                    // that has groupings but no builtin drilldown.
                    queryConfigs = generateQueryConfigs(layout, reportParameterSpec);
                    Profiler.endSection("report", "ReportGenerator:construct QueryConfig");

                    Profiler.startSection("report", "ReportGenerator:setup:runSecureQueryCustomizers");

                    // Secure query customizers receive the finished QueryConfigs, after views,
                    // groupings and caption are resolved and before JQL conversion and execution.
                    customizerManager.runSecureQueryCustomizers(
                            customizerContext,
                            reportParameterSpec, queryConfigs);
                    Profiler.endSection("report", "ReportGenerator:setup:runSecureQueryCustomizers");

                    Profiler.startSection("report", "ReportGenerator:setup:createReportDescriptor");

                    // The descriptor captures what the automatic description and byline need, so a
                    // stored QueryResultSet can be rendered again by
                    // generateReportForGadgetFromQueryResultSet without the original parameters.
                    final List<String> jqlList = reportParameterSpec.getValues("jql");
                    final AppUser currentUser = appUserManager.getCurrentUser();
                    final String reportByLine = getReportByLine(currentUser);
                    final ReportDescriptor reportDescriptor =
                        new ReportDescriptor(queryConfigs, 
                                jqlList, 
                                layout.getTitleKey(), 
                                layout.getSubtitleKey(),
                                reportParameterSpec.getValueMap(),
                                reportConfigSelections,
                                layout.getHelpKeys(),
                                reportParameterSpec.getDateRange(),
                                reportParameterSpec.getTimePeriod(), 
                                reportByLine,
                                reportParameterSpec.getMaxCategories(), 
                                reportParameterSpec.isAutoDescription(),
                                reportParameterSpec.isUserDescription(),
                                reportParameterSpec.isHideZeroValues(),
                                reportParameterSpec.isDisplayDataValues());
                                    
                    Profiler.endSection("report", "ReportGenerator:setup:createReportDescriptor");

                    Profiler.startSection("report", "*ReportGenerator:runBaseQuery");
                    // Filled during JQL conversion with the found issue data, then handed to
                    // executeQueries.
                    FilterCollection filterCollection = new FilterCollection();
                    // Record of this run: ids, names, owner key, descriptor, groovy script and
                    // calculated values are kept with the results so later rendering and drilldown
                    // can work from the stored set alone.
                    queryResultSet = new QueryResultSet(queryResultSetId, reportTemplate.getKey(), 
                                                       reportId, 
                                                       properties.getName(), 
                                                       properties.getDescription(), 
                                                       // "short description" is only used for saved reports
                                                       fromSavedReportId == null ? "" : properties.getShortDescription(), 
                                                       null,
                                                       currentUser != null ? currentUser.getKey() : null, 
                                                       reportDescriptor,
                                                       groovyScript,
                                                       fromSavedReportId,
                                                       calculatedValues
                                                       );
                    
                    // Only the first config decides whether the main result can answer drilldowns
                    // itself.
                    QueryConfig firstQueryConfig = queryConfigs.get(0);
                    
                    // The global drilldown switch overrides whatever mode the caller requested.
                    if (!configManager.isDrilldownEnabled()) {
                        layout.setDrilldown(DrilldownSupport.DISABLED);
                    }
                    
                    // maybe we can avoid running a drilldown after generating the report
                    if (!firstQueryConfig.isSeparateDrilldownRequired() && layout.getDrilldown() != DrilldownSupport.DISABLED) {
                        // When the main query can answer drilldowns itself, the mode is raised to
                        // ENABLED even if ENABLED_DEFERRED was requested, and an empty drilldown
                        // placeholder is stored under the result set id.
                        layout.setDrilldown(DrilldownSupport.ENABLED);
                        queryResultSetManager.storeEmptyDrilldown(queryResultSet.getId(), session);
                    }
                    
                    // Converts the report JQL into an issue table and writes synthetic custom
                    // field tables for all configs before any of them executes; all three flags
                    // are true here, unlike the calculated value pass, which may skip issue ids
                    // and custom fields.
                    convertJqlIntoRidAndConvertSyntheticFields(queryConfigs.get(0).getUser(),
                                                                     conn, queryConfigs, reportParameterSpec, filterCollection, transformationData,
                                                                     reportTemplate, jqlContext, true, true, true);
                    // Runs each config in order; drilldown configs go to background tasks instead,
                    // and the first foreground config becomes the primary result.
                    executeQueries(layout, reportParameterSpec, queryConfigs, reportRequestState, transformationData,
                                   conn, filterCollection, session, sessionUuid, contextPath,
                                   isExternalGadgetSession, queryResultSet, customizerContext, calculatedValueFieldToRidMap);
                } finally {
                    // Cleanup statements registered by calculated values and JQL conversion run
                    // whether execution succeeded, was cancelled or threw.
                    transformationData.runPostExecuteStatements(conn);
                }
            	Profiler.endSection("report", "*ReportGenerator:runBaseQuery");
            	
            	// Joins need every result present, so they run only after executeQueries; a
            	// missing side throws InvalidReportObjectException, which the catch below turns
            	// into a request error.
            	Profiler.startSection("report", "ReportGenerator:addVirtualViews");
            	
            	// attach the foreign matrices of the matrix joins
            	applyMatrixJoinsToQueryResults(reportParameterSpec, layout, queryResultSet);
            	Profiler.endSection("report", "ReportGenerator:addVirtualViews");

            	// Columns are flagged rather than removed, so their values stay in the matrix that
            	// is stored and later read for drilldowns.
            	Profiler.startSection("report", "ReportGenerator:removeHiddenColumns");
            	// mark all the hidden columns as hidden
            	removeHiddenColumnsFromOutput(queryResultSet, queryConfigs);
            	Profiler.endSection("report", "ReportGenerator:removeHiddenColumns");

            	// Cancel is polled between stages; a cancelled run returns an empty transport with
            	// no result set, and nothing is stored for drilldown.
            	if (reportRequestState.getCancelled()) {
            	    log.debug("Canceled by user request - at stage 4");
            	    return new ReportDataSetPayload(buildResponseCanceledByUser(i18nResolver), null);
            	}
            	// Issue count cells get row references only in results that need a separate
            	// drilldown; results with builtin drilldown keep whatever drilldown metadata their
            	// query produced.
            	Profiler.startSection("report", "ReportGenerator:applyAutomaticDrilldowns");
            	
            	// for all columns that are ISSUE_COUNT, insert a drilldown automatically
            	applyAutomaticDrilldownToIssueCountColumns(queryResultSet);
            	Profiler.endSection("report", "ReportGenerator:applyAutomaticDrilldowns");
            	Profiler.startSection("report", "ReportGenerator:runResultCustomizers");
            	try {
            	    // Result customizers may alter the QueryResultSet and see the selected
            	    // columns; a CustomizerException passes through unchanged, while any
            	    // RuntimeException is wrapped so callers get one exception type with the
            	    // original as cause.
            	    customizerManager.runResultCustomizers(customizerContext, queryResultSet, reportParameterSpec, layout.getSelectedColumns());
            	}
            	catch (CustomizerException ce) {
            	    throw ce;
            	}
            	catch (RuntimeException re) {
            	    throw new CustomizerException("Got exception running result customizers: " + re.getClass().getSimpleName() + ": " + re.getMessage(), re);
            	}
            	Profiler.endSection("report", "ReportGenerator:runResultCustomizers");

            	// The database is not needed after the result customizers, so a caller that passed
            	// closeConnectionWhenDone gets it released before rendering and storing; conn is
            	// nulled so nothing below reuses it. The Boolean is unboxed and must not be null.
            	if (closeConnectionWhenDone) {
            	    Profiler.startSection("report", "ReportGenerator:closeConn");
            	    conn.releaseQuietly();
            	    conn = null;
            	    Profiler.endSection("report", "ReportGenerator:closeConn");
            	}

            	Profiler.startSection("report", "ReportGenerator:mapQRSDrilldownToSR");
            	// Runs after result customizers and automatic drilldowns, so the plain drilldown
            	// values they left in the primary matrix are also turned into mappings stored
            	// inside the result set.
            	mapQueryResultDrilldownsToSyntheticReferences(queryResultSet);
            	Profiler.endSection("report", "ReportGenerator:mapQRSDrilldownToSR");

            	if (reportRequestState.getCancelled()) {
            	    log.debug("Canceled by user request - at stage 4.5");
            	    return new ReportDataSetPayload(buildResponseCanceledByUser(i18nResolver), null);
            	}

            	log.debug("Now generating report from QueryResultSet");
            	Profiler.startSection("report", "ReportGenerator:generateReportFromQueryResultSet");
            	// Renders from the result set, the same path used when a stored set is rendered
            	// again; the drilldown mode passed here reflects the global switch, the upgrade
            	// above and any downgrade made by executeQueries.
            	ReportDataSetTransport payload = generateReportFromQueryResultSet(reportTemplate, queryResultSet, session, contextPath, reportRequestState,
            	                                              requestedReportFormat, layout.getDrilldown(), devicePixelRatio, show, width, height, isExternalGadgetSession, renderAsVector,
            	                                              customizerContext, jqlContext, renderOutputStream);
            	Profiler.endSection("report", "ReportGenerator:generateReportFromQueryResultSet");
                
                // A cancel raised while rendering discards the rendered transport even if output
                // was already written to the stream.
                if (reportRequestState.getCancelled()) {
                    log.debug("Canceled by user request - at stage 5");
                    return new ReportDataSetPayload(buildResponseCanceledByUser(i18nResolver), null);
                }

                Profiler.startSection("report", "ReportGenerator:storeQueryResultSet");
                // The set is stored only after an uncancelled render; a disk error is logged and
                // the rendered payload is still returned to the caller.
                try {
                    queryResultSetManager.storeQueryResultSet(queryResultSet, session, isExternalGadgetSession);
                } catch (IOException e) {
                    log.error("Error caching query results to disk", e);
                }
                Profiler.endSection("report", "ReportGenerator:storeQueryResultSet");
                
                log.debug("Report rendering complete for session " + sessionUuid + " and result set " + queryResultSet.getId());
                return new ReportDataSetPayload(payload, queryResultSet);
            } catch (SQLException e) {
                throw new InvalidReportRequestException("Could not perform query due to database error: " + e.toString(), e);
            } catch (QueryLimitExceededException e) {
                throw new InvalidReportRequestException("Insufficient resources were available for the query: " + e.toString(), e);
            } catch (InvalidReportObjectException e) {
                throw new InvalidReportRequestException("Underlying report object was invalid: " + e.toString(), e);
            } catch (CanceledByUserException e) {
                return new ReportDataSetPayload(buildResponseCanceledByUser(i18nResolver), null);
            }
        } finally {
            // remove the cancel handle no matter what
            reportRequestState.end();
            // The profile is closed and dumped even when the run throws.
            Profiler.endSection("report", "ReportGenerator");
            Profiler.dumpProfile("report", "Inline Report Generation", false);
        }
    }
    
    /**
     * Uses the user's display name, or the anonymous text when no user is logged in, plus the
     * current time formatted for that user.
     */
    private String getReportByLine(AppUser currentUser) {
        final String userDisplay = currentUser != null ? 
                currentUser.getDisplayName() :
                    i18nResolver.getText("com.syverix.dataplane.reportByline.anonymous");
        return i18nResolver.getText("com.syverix.dataplane.reportByline", 
                                    userDisplay,
                                    userDateHelper.formatAbsoluteDateTimeForCurrentUser(new Date()));
    }

    /**
     * The context is bound to the current user at creation, so each caller builds one for the user
     * of its own request.
     */
    private RapidViewIndex createJqlConversionContext() {
    	Profiler.startSection("report", "ReportGenerator:createJqlConversionContext");
    	RapidViewIndex ret = new RapidViewIndex(jiraAgileProxy, appUserManager.getCurrentUser());
    	Profiler.endSection("report", "ReportGenerator:createJqlConversionContext");
    	return ret;
    }
    
    /**
     * Returns the query views of the given entries that belong to this query template.
     */
    private List<QueryView> filterQueryViewsForTemplate(QueryTemplate queryTemplate, List<ViewEntry> queryViewsAndParentTemplates) {
    	// Matches by identity of the QueryTemplate, not by equals, so entries must carry the very
    	// section objects that ReportLayout.getSections returns; input order is kept.
    	List<QueryView> success = new ArrayList<QueryView>(); 
    	for (ViewEntry entry : queryViewsAndParentTemplates) {
    		if (entry.getScope() == queryTemplate) success.add(entry.getView());
    	}
    	return success;
	}
    
    /**
     * Returns the query groupings of the given entries that belong to this query template.
     */
    List<QueryGrouping> filterQueryGroupingsForTemplate(QueryTemplate queryTemplate, List<GroupingEntry> queryGroupingsAndParentTemplates) {
        List<QueryGrouping> success = new ArrayList<QueryGrouping>(); 
        // Same identity match as for views, keeping the order of the input list.
        for (GroupingEntry entry : queryGroupingsAndParentTemplates) {
            if (entry.getScope() == queryTemplate) success.add(entry.getGrouping());
        }
        return success;
    }

    /**
     * Candidate groupings for selection: each section's own groupings, each followed by the
     * catalog's current, worklog and historical groupings, and finally the layout's extra
     * groupings, which include those added for calculated values.
     */
    private List<GroupingEntry> getQueryGroupingsForReport(ReportLayout rgContext, ReportCustomFieldCatalog cfContext) {
        List<GroupingEntry> returnValue = new ArrayList<GroupingEntry>();
        for (QueryTemplate section : rgContext.getSections()) {
            for (QueryGrouping t : section.getGroupingList()) {
                returnValue.add(new GroupingEntry(t, section));
            }

            // add dynamic groupings for custom field caches
            returnValue.addAll(cfContext.getCurrentGroupings());
            returnValue.addAll(cfContext.getWorklogGroupings());
            returnValue.addAll(cfContext.getHistoricalGroupings());
        }
        returnValue.addAll(rgContext.getExtraGroupings());
        return returnValue;
    }

    /**
     * Candidate views: all layout columns followed by the extra columns, the latter including the
     * views added for calculated values.
     */
    private List<ViewEntry> getQueryViewsForReport(ReportLayout rgContext, ReportCustomFieldCatalog cfContext) {
        final List<ViewEntry> possibleViewsForQueryTemplate = new ArrayList<ViewEntry>();
        possibleViewsForQueryTemplate.addAll(rgContext.getAllColumns());
        possibleViewsForQueryTemplate.addAll(rgContext.getExtraColumns());
        return possibleViewsForQueryTemplate;
    }

    /**
     * Left-folds the template's filter nodes with OR: nodes A, B, C become OR(OR(A, B), C). With
     * no nodes the holder wraps null, meaning no template filter is applied.
     */
    private FilterHolder convertSelectionsToQueryFilter(QueryTemplate queryTemplate) {
        QueryFilterNode root = null;
        for (QueryFilterNode f : queryTemplate.getFilterNodes()) {
            if (root == null) {
                root = f;
            } else {
                root = new BinaryFilterNode(QueryFilterNode.Operator.OR, root, f);
            }
        }
        return new FilterHolder(root);
    }

    /**
     * Run a query, putting together all the query views that were selected based on the query views that are compatible
     * with it.
     * 
     * @return A QueryResult object containing a data set from an execution
     */
    @SneakyThrows
    private QueryResult executeQueryConfig(
            String queryResultSetId,
            QueryConfig queryConfig,
            QueryTemplate queryTemplate, 
            ParsedDateRange parsedDateRange,
            ReportRequestState reportRequestState, 
            ReportParameters rgp, 
            PooledConnection conn, 
            CustomizerContext customizerContext, 
            QueryExecutionContext transformationData,
            Map<Long, Integer> calculatedValueFieldToRidMap) {

        // For historical templates with a date range, rows are restricted to dates inside the
        // range and rows whose joinday is -1 are excluded; nonhistorical templates or a null range
        // get no date filter, so dateMatch stays null.
        LeafFilterNode dateMatch = null;
        if ((queryTemplate.getType() != QueryType.NONHISTORICAL) && (parsedDateRange != null)) {
            String filterValue = "joinday != -1 AND (fulldate >= [DATE:" + parsedDateRange.getDateFromSql() + "] AND fulldate <= [DATE:" + parsedDateRange.getDateToSql() + "])";

            dateMatch = new LeafFilterNode("SELECT DISTINCT id FROM [artdate]", filterValue);

        }
        // Cancellation is checked before each expensive step; CanceledByUserException unwinds to
        // generateReport, which answers with the cancelled response.
        if (reportRequestState.getCancelled()) {
            log.debug("Canceled by user request - at stage 1");
            throw new CanceledByUserException();
        }
        Profiler.startSection("report", "ReportGenerator:query construction");

        // Handed to the query factory; nothing is added to it here before the call.
        final List<String> extraFilters = new ArrayList<String>();
        {
            if (reportRequestState.getCancelled()) {
                log.debug("Canceled by user request - at stage 1.5");
                throw new CanceledByUserException();
            }

            // combine the filter nodes of the query template into a single filter
            FilterHolder queryFilter = convertSelectionsToQueryFilter(queryTemplate);

            // Built per query from the dictionary filled by JQL conversion and from the calculated
            // value RIDs, so query text can refer to both through tokens.
            Map<String, String> customFieldIdToRidMap = createCustomFieldAndCalculatedValueRidReplacementMap(transformationData, calculatedValueFieldToRidMap);
            
            // now get a query definition from the factory
            Profiler.startSection("report", "ReportGenerator:QueryFactory:createQuery");
            // The factory receives the row limit found by JQL conversion, the temp table manager
            // and the secure query customizer, so all three are inputs to the query definition it
            // builds.
            QueryDefinition queryData = queryFactory.createQuery(queryTemplate, queryConfig, parsedDateRange, conn, 
                                                                 queryFilter, 
                                                                 rgp, 
                                                                 dateMatch, true, 
                                                                 extraFilters,
                                                                 customFieldIdToRidMap,
                                                                 transformationData.getMaxRows(), 
                                                                 tempTableManager, 
                                                                 customizerContext.getSecureQueryCustomizer(),
                                                                 configManager);
            Profiler.endSection("report", "ReportGenerator:QueryFactory:createQuery");
            Profiler.endSection("report", "ReportGenerator:query construction");
            
            if (reportRequestState.getCancelled()) {
                log.debug("Canceled by user request - at stage 2");
                throw new CanceledByUserException();
            }
            Profiler.startSection("report", "*ReportGenerator:QueryRunner");
            // pass this query definition to the query executor and let it hand back a data set result from the query            
            final QueryExecutor queryRunner = new QueryExecutor(configManager, queryResultSetId, conn);

            log.debug("Setting cancelable query runner for " + reportRequestState + " to: " + queryRunner);
            reportRequestState.addStatement(queryRunner);
            
            QueryResult queryResult = null;
            // The timeout is set before execution; in finally it is cleared and the executor
            // unregistered even when execute throws, so a later cancel does not reach a finished
            // statement.
            try {
                queryRunner.applyStatementTimeout();
                queryResult = queryRunner.execute(queryData, reportRequestState, transformationData, customizerContext.getCurrentUserTimeZone(), customizerContext.getCurrentUserLocale());
            } finally {
                queryRunner.clearStatementTimeout();
                
                log.debug("Clearing cancelable query runner");
                reportRequestState.removeStatement(queryRunner);
            }
            Profiler.endSection("report", "*ReportGenerator:QueryRunner");
            // Checks both the executor's own cancel flag and the shared state, since a cancel can
            // arrive after the result was already produced.
            if (queryResult.isCanceled() || reportRequestState.getCancelled()) {
                log.debug("Canceled by user request - at stage 3");
                throw new CanceledByUserException();
            }
            return queryResult;
        }
    }

    /**
     * Create a map of replacement values for the custom field (CFRID) and calculated value (CVRID) tokens
     * within query strings.
     */
    private Map<String, String> createCustomFieldAndCalculatedValueRidReplacementMap(QueryExecutionContext transformationData, Map<Long, Integer> calculatedValueFieldToRidMap) {
        // Merges two id-to-RID maps into one token-to-string map: custom field RIDs first,
        // calculated value RIDs second, so with HashMap put an equal token from the second loop
        // would replace the first. Example: custom field 10100 with RID 7 becomes the custom field
        // token for 10100 mapped to "7".
        Map<String, String> customFieldIdToRidMap = new HashMap<String, String>();
        for (Map.Entry<Long, Integer> entry : transformationData.getDictionary().getCustomFieldRidMap().entrySet()) {
            customFieldIdToRidMap.put(QueryCustomFieldUtil.customFieldRidToken(entry.getKey()), entry.getValue().toString());
            log.debug("Added token replacement for CFRID: " + entry.getKey() + " -> " + entry.getValue());
        }

        for (Map.Entry<Long, Integer> entry : calculatedValueFieldToRidMap.entrySet()) {
            customFieldIdToRidMap.put(QueryCustomFieldUtil.customValueRidToken(entry.getKey()), entry.getValue().toString());
            log.debug("Added token replacement for CVRID: " + entry.getKey() + " -> " + entry.getValue());
        }
        return customFieldIdToRidMap;
    }
    
    /**
     * Find the JQL field in the report specification and convert the "jql" values of the parameters with it. Returns the first
     * resulting JQL string, or an empty string if there is none.
     */
    private String getJqlFromSpec(
            ReportConfigs reportTemplate, 
            ReportParameters rgp, RapidViewIndex jqlConversionContext) {
    	Profiler.startSection("report", "ReportGenerator:getJqlFromSpec");
        // Only the first converted JQL string is used. The result is empty when the template has
        // no JQL option, the option is not a JqlOption, there are no "jql" values, or conversion
        // returns nothing.
        ReportConfigOptionType keyObj = reportTemplate.findField(ReportConfigOptionType.JQL_OPTION.getOptionKey());
        List<String> values = rgp.getValues("jql");
        
        String ret;
        if (keyObj != null && (keyObj instanceof JqlOption) && values != null) {
            List<String> out;
            out = ((JqlOption)keyObj).getJqlValues(values, rgp, jqlConversionContext);
            ret = (out != null && out.size() > 0) ? out.get(0) : "";
        }
        else ret = "";
        
        Profiler.endSection("report", "ReportGenerator:getJqlFromSpec");
        return ret;
    }

    /**
     * Converts the JQL of the report and the synthetic custom fields used by the {@link QueryConfig} objects into tables,
     * recording the results in the transformation data.
     */
    private void convertJqlIntoRidAndConvertSyntheticFields(AppUser user, PooledConnection conn, List<QueryConfig> queryConfigs, 
    		ReportParameters rgp, 
    		FilterCollection foundIssueData, 
    		QueryExecutionContext transformationData,
    		ReportConfigs reportTemplate, RapidViewIndex jqlConversionContext,
    		boolean writeIssueIds, boolean writeCustomFields, boolean includeResolutionStatus) {

    	Profiler.startSection("report", "ReportGenerator:convertJqlIntoRidAndConvertSyntheticFields");
    	
        String jqlString = getJqlFromSpec(reportTemplate, rgp, jqlConversionContext);

        // Raw map of the synthetic custom field references of all configs; collected only when
        // custom fields are written, and stored later as the column types.
        Map customFieldJqlReferences = new HashMap();
        if (writeCustomFields) {
        	for (QueryConfig qc : queryConfigs) {
        		customFieldJqlReferences.putAll(qc.getAllSyntheticCustomFieldIdsUsedInQuery());
        	}
        }
        
        List<String> postRuns = new ArrayList<String>();
        
        int maxRows;
        try {
            // Returns the number of matching rows, which becomes the row limit for query
            // construction when issue ids are written.
            maxRows = jqlConverter.transformJqlAndSyntheticCustomFieldsToTable(postRuns,
            									  user, conn, jqlString, foundIssueData, customFieldJqlReferences, transformationData.getDictionary(),
            									  writeIssueIds, writeCustomFields, includeResolutionStatus);
        }
        finally {
            // Post statements are registered in finally so temp tables created before a failure
            // are still cleaned up by runPostExecuteStatements.
            transformationData.addPostStatements(postRuns);
        }
        
        // When issue ids are not written, the row limit already in the context is left as it was.
        if (writeIssueIds) transformationData.setMaxRows(maxRows);
        if (writeCustomFields) transformationData.setColumnTypes(customFieldJqlReferences);

        if (writeCustomFields) {
        	transformationData.setFilterKeys(foundIssueData);
        }

        Profiler.endSection("report", "ReportGenerator:convertJqlIntoRidAndConvertSyntheticFields");
    }

    /**
     * Background counterpart of the foreground run for one drilldown config: it rebuilds template,
     * customizer context, catalog and layout from the request, computes calculated values again
     * into its own context and RID map, converts the JQL, runs the single config and stores the
     * result as a drilldown. The request's options object is begun and ended around the work, so
     * cancelRunningReport reaches this query too.
     */
    void executeBackgroundQueryConfig(
    		PooledConnection conn,
    		ReportExecution backgroundReportRequest) throws InvalidReportObjectException, InvalidQueryTemplateException, InvalidReportRequestException, SyntheticDatabaseTableException, CanceledByUserException, IOException {
    	QueryExecutionContext transformationData = new QueryExecutionContext();
    	backgroundReportRequest.getOptions().begin();
    	try {
    		QueryConfig q = backgroundReportRequest.getQueryConfig();
    		ReportConfigs reportTemplate = reportTemplateManager.getTemplate(backgroundReportRequest.getUserKey());
    		// A missing template throws InvalidReportObjectException before any query work starts.
    		if (reportTemplate == null) {
    			throw new InvalidReportObjectException("Could not find matching report template for key " + backgroundReportRequest.getUserKey());
    		}

    		final CustomizerContext customizerContext = customizerManager.createCustomizerContext(this, conn, reportTemplate, backgroundReportRequest.getSourceName(), backgroundReportRequest.getSession(), backgroundReportRequest.getLocale(), backgroundReportRequest.getDateFormat());
    		// Restores the customizer persistence captured from the foreground run, so customizers
    		// here see the same stored state.
    		customizerContext.getReportCustomizer().setCustomizerPersistence(backgroundReportRequest.getParameters());
    		
    		List<QueryConfig> queryConfigs = new ArrayList<QueryConfig>();
    		queryConfigs.add(q);

    		ReportParameters filters = backgroundReportRequest.getFilter();
    		final ReportCustomFieldCatalog catalog = new ReportCustomFieldCatalog(reportTemplate, i18nResolver, conn, customFieldTrackerManager, arsenaleConnectionFactory, delegatingDataManager);
    		List<QueryTemplate> queryTemplateQueryViewsForEachReport = reportTemplateManager.getAllQueryTemplatesForReportTemplateByKey(backgroundReportRequest.getUserKey());
    		
    		ReportLayout layout = new ReportLayout(reportTemplate, queryTemplateQueryViewsForEachReport, catalog, i18nResolver, DrilldownSupport.ENABLED);
    		Map<Long, Integer> calculatedValueFieldToRidMap = new HashMap<Long, Integer>();
    		
            // A fresh QueryExecutionContext and RID map are filled here, because this method
            // builds its own context rather than reusing the foreground one.
            processCalculatedValues(filters, layout, backgroundReportRequest.getSession(), backgroundReportRequest.getLocale(), backgroundReportRequest.getOptions(), conn, transformationData, reportTemplate.getQuery(), calculatedValueFieldToRidMap, backgroundReportRequest.getDateFormat());
            
            FilterCollection filterCollection = new FilterCollection();
    		convertJqlIntoRidAndConvertSyntheticFields(appUserManager.getCurrentUser(), conn, 
    								queryConfigs, filters, filterCollection, 
    								transformationData, reportTemplate,
    								createJqlConversionContext(), true, true, true);

    		QueryResult result = executeQueryConfig(backgroundReportRequest.getId(), q, backgroundReportRequest.getScope(), filters.getDateRange(), backgroundReportRequest.getOptions(), filters, conn, customizerContext, transformationData, calculatedValueFieldToRidMap);
    		// Stored under the request's report name together with its export flag.
    		queryResultSetManager.storeDrilldown(backgroundReportRequest.getReportName(), result, backgroundReportRequest.getSession(), backgroundReportRequest.isExportEnabled());
    	} finally {
    	    // Temp tables are dropped before the cancel handle is released.
    	    transformationData.runPostExecuteStatements(conn);
    		backgroundReportRequest.getOptions().end();
    	}
    }

    /**
     * Delegates entirely to the result set manager for the given result set uuid.
     */
    public Boolean isDrilldownReady(String uuid) {
    	return queryResultSetManager.isDrilldownReady(uuid);
    } 

    /**
     * Renders a stored result set for a gadget again without running queries: it loads the set
     * with security checks off, restores its template, groovy script and customizer persistence,
     * and applies the same wallboard rules as generateReportForGadget. The request state comes
     * from the session without cancelling older queries, and is begun and ended around rendering
     * so a cancel can still stop it.
     */
    public ReportDataSetTransport generateReportForGadgetFromQueryResultSet(
            String uuid, PooledConnection conn,
            HttpSession session, 
            String sessionUuid, String contextPath, double devicePixelRatio, int width, int height, Boolean isWallboard, ReportGeneratorShow show, 
            boolean isExternalGadgetSession, boolean renderAsVector) throws QueryResultSetNotFoundException, InvalidReportObjectException, InvalidReportRequestException {
        final QueryResultSet qrs = queryResultSetManager.getQueryResultSet(uuid, appUserManager.getCurrentUser(), conn, false, false);
        final String templateKey = qrs.getReportTemplateKey();
        final ReportRequestState requestState = reportRequestStateManager.fetchOrCreateReportRequestStateFromSession(session, isExternalGadgetSession, sessionUuid);
        
        requestState.begin();
        try {
            final ReportConfigs reportTemplate = reportTemplateManager.getTemplate(templateKey);
    		final CustomizerContext customizerContext = customizerManager.createCustomizerContext(this, conn, reportTemplate, qrs.getGroovyScript(), session, contextPath, qrs.getFromSavedReportId());
    		customizerContext.getReportCustomizer().setCustomizerPersistence(qrs.getCustomizerPersistence());
            final ReportDataSetTransport ret = generateReportFromQueryResultSet(reportTemplate, qrs, session, contextPath, requestState, 
                               isWallboard ? ReportFormat.HTML_GADGET_WALLBOARD : ReportFormat.HTML_GADGET,
                               isWallboard ? DrilldownSupport.DISABLED : DrilldownSupport.ENABLED_DEFERRED, 
                               devicePixelRatio, show, width, height, isExternalGadgetSession, renderAsVector, customizerContext, createJqlConversionContext(), null);
            return ret;
        } finally {
            requestState.end();
        }
    }

    /**
     * Take an existing QueryResultSet object and generate a ReportDataSet object from it to display it on the dashboard.
     */
    @SneakyThrows
    private ReportDataSetTransport generateReportFromQueryResultSet(
    		ReportConfigs reportTemplate,
            QueryResultSet queryResultSet, HttpSession session, String contextPath,
            ReportRequestState reportRequestState, 
            ReportFormat requestedReportFormat, DrilldownSupport drilldownSupport, double devicePixelRatio, 
            ReportGeneratorShow show, 
            int width, int height, 
            boolean isExternalGadgetSession,
            boolean renderAsVector,
            CustomizerContext customizerContext,
            RapidViewIndex jqlConversionContext,
            OutputStream renderOutputStream) {
    	
        String templateKey = reportTemplate.getKey();
    	
        final Map<String, I18nKey> columnNameMapping = queryResultSet.getColumnNameMapping();
        final ReportRenderState renderState;

        // A system property can force raster charts; when true it overrides the caller's
        // renderAsVector, including the true requested for PDF dashboard export.
        final boolean frci = configManager.getBooleanSystemProperty("com.syverix.dataplane.render.chart.forceRaster", false);
        if (frci) {
            renderAsVector = false;
        }
        // Bundles template, stored result, data views, size and drilldown mode for rendering;
        // download URIs use it directly, and render and export customizers are attached to it
        // further down.
        renderState = new ReportRenderState(reportTemplate,
                                            appContextAutowire,
                                            session,
                                            contextPath,
                                            soyTemplateRenderer,
                                            columnNameMapping,
                                            reportTemplate.getProperties(),
                                            avatarService,
                                            chartUtil,
                                            reportRequestState,
                                            queryResultSet,
                                            queryResultSet.getOptionalDataViews(), queryResultSet.getDataViewFormats(), 
                                            drilldownSupport, devicePixelRatio, width, height, isExternalGadgetSession,
                                            renderAsVector, show);

        final ReportDataSet dataSet = new ReportDataSet();
        // The byline comes from the stored descriptor, so rendering again shows who ran the report
        // and when, not the current viewer.
        dataSet.addReportByline(queryResultSet.getReportDescriptor().getReportByLine());
        
        applyDescriptionsToReportDataSet(reportTemplate, queryResultSet, dataSet, renderState, customizerContext, jqlConversionContext);
        // Separators follow the current viewer's locale, not the locale of whoever originally ran
        // the report.
        dataSet.addReportDecimalSeparator(ReportValueFormatter.getDecimalSeparator(appUserManager.getCurrentUserLocale()));
        dataSet.addReportThousandsSeparator(ReportValueFormatter.getGroupingSeparator(appUserManager.getCurrentUserLocale()));
        dataSet.addReportQueryResultSetUuid(queryResultSet.getId());
        dataSet.addReportUserAccess(authorizationManager.hasReportUserAuthorization());
        dataSet.addJiraVersion(appUtil.getJiraVersion());
        // Download URIs are added only for formats the template defines, each built from the
        // report id and this result set id.
        final ReportView csvView = reportTemplate.findFormat(ReportFormat.CSV);
        if (csvView != null) {
            dataSet.addReportCsvUri(csvView.getReportDownloadUri(queryResultSet.getReportId(), queryResultSet.getId(), renderState));
        }
        
        final ReportView xlsxView = reportTemplate.findFormat(ReportFormat.EXCEL);
        if (xlsxView != null) {
            dataSet.addReportExcelUri(xlsxView.getReportDownloadUri(queryResultSet.getReportId(), queryResultSet.getId(), renderState));
        }
        
        final ReportView pdfView = reportTemplate.findFormat(ReportFormat.PDF);

        // if it's saved, substitute the saved report ID here
        if (!queryResultSet.getReportId().equals(templateKey)) {
            dataSet.setReportId(queryResultSet.getReportId());
        }
        if (pdfView != null) {
            dataSet.addReportPdfUri(pdfView.getReportDownloadUri(queryResultSet.getReportId(), queryResultSet.getId(), renderState));
        }
        
        try {
            final RenderCustomizerImpl renderCustomizer;

            // Render customizers run before their description and data source are read, and before
            // export customizers run.
            customizerManager.runRenderCustomizers(customizerContext, queryResultSet);

            renderCustomizer = customizerManager.getRenderCustomizer(customizerContext);
            final String renderCustomizerDescription = renderCustomizer.getReportDescription();
            if (renderCustomizerDescription != null) {
                dataSet.addReportDescription(renderCustomizerDescription);
            }
            final List<ColumnSpec> seriesColumns = queryResultSet.getSeriesColumns();
            // Only an empty, non-null series list is filled from the data source customizer; a
            // null list or one that already has entries is left alone.
            if (seriesColumns != null && seriesColumns.size() == 0) {
                final ChartDataSourceCustomizer dataSourceCustomizer = renderCustomizer.getDataSourceCustomizer(); 
                if (dataSourceCustomizer != null) {
                    queryResultSet.setSeriesColumns(dataSourceCustomizer.getSeriesColumns());
                    queryResultSet.setSeriesSegmentColumns(dataSourceCustomizer.getSeriesSegmentColumns());
                }
            }

            // now execute the export customizers and attach it to the render state here
            customizerManager.runExportCustomizers(customizerContext);
            // Both customizer results are attached to the render state before the view renders, so
            // rendering and exports see them.
            final ExportCustomizerImpl exportCustomizer = customizerManager.getExportCustomizer(customizerContext);
            renderState.setRenderCustomizer(renderCustomizer);
            renderState.setExportCustomizer(exportCustomizer);

            // The requested format must exist on the template; a missing one becomes
            // ReportRenderException and then InvalidReportRequestException.
            final ReportView reportView = reportTemplate.findFormat(requestedReportFormat);
            if (reportView == null) {
                throw new ReportRenderException("No view with the requested ReportFormat could be found for report '" + templateKey + "'");
            }
        
            // Run, drilldown and issue link URIs all come from the requested view combined with
            // the render state.
            dataSet.addReportRunUri(reportView.getReportRunUrl(queryResultSet.getReportId(), renderState));
            dataSet.addReportDrilldownUri(reportView.getIssueNavigatorUrl(renderState));
            dataSet.addReportIssueLinkUri(reportView.getBrowseUrl(renderState));
            dataSet.addShow(show.toString());

            log.debug("Calling reportView.render");
            // render receives renderOutputStream, which is null on the gadget paths of this class.
            reportView.render(renderOutputStream, reportTemplate, dataSet, queryResultSet, templateKey, queryResultSet.getReportName(), queryResultSet.getReportDescription(), renderState);

        } catch (ReportRenderException e) {
            throw new InvalidReportRequestException("Could not render report view: got ReportRenderException: " + e.toString(), e);
        }

        // Rendering always completes first, but a cancel raised meanwhile turns the return value
        // into the empty cancelled transport.
        return reportRequestState.getCancelled() ?
                   buildResponseCanceledByUser(i18nResolver) :
                   new ReportDataSetTransport(true, dataSet);
    }

    /**
     * Takes a drilldown row reference of a stored query result set and returns the sorted list of issue keys behind it.
     * If the main query requires a separate drilldown query, the referenced main rows are correlated with the rows of
     * the drilldown result; otherwise the issue keys are taken from the main result itself.
     */
    @SneakyThrows
    public List<String> generateDrilldown(String queryResultSetId, String drilldownRowId, AppUser user, PooledConnection conn, boolean checkSecurity) throws QueryResultSetNotFoundException, InvalidReportRequestException, PermissionException, DrilldownNotFoundException, DrilldownRowNotFoundException {
        // Collects issue keys named directly by the reference, then keys read from correlated
        // rows; the list is sorted at the end.
        List<String> ret = new ArrayList<String>();
        Profiler.resetContext("drillthrough");
        Profiler.startSection("drillthrough", "top level drillthrough");
        Profiler.startSection("drillthrough", "getQueryResultSet");
    	// checkSecurity is passed through to the stored set lookup, so callers decide whether the
    	// access check applies.
    	QueryResultSet qrs = queryResultSetManager.getQueryResultSet(queryResultSetId, user, conn, checkSecurity, false);
    	Profiler.endSection("drillthrough", "getQueryResultSet");
    	QueryResult mainSet = qrs.getPrimaryQueryResult();
    	// A stored set without a primary result cannot be drilled into.
    	if (mainSet == null) {
    		throw new InvalidReportRequestException("Could not find data from QRS");
    	}
    	
    	QueryResult drillSetResult = null;
    	QueryConfig drillConfig = mainSet.getQueryConfig();
    	// The separate drilldown result is fetched only when the main config needs one; otherwise
    	// row numbers point straight into the main matrix.
    	if (drillConfig.isSeparateDrilldownRequired()) {
    		Profiler.startSection("drillthrough", "getDrilldownForQueryResultSet");
    		drillSetResult = queryResultSetManager.getDrilldownForQueryResultSet(qrs);
    		Profiler.endSection("drillthrough", "getDrilldownForQueryResultSet");
    	}
    	
    	List<Integer> drilldownRowNums = new ArrayList<Integer>();
    	
    	List<List<String>> mainRows = mainSet.getResultRows();
    	
        Profiler.startSection("drillthrough", "convertSyntheticRowKey");
        
        // issue keys referenced directly go straight into the result list
        convertDrilldownReferenceToRowsAndIssueKeys(drilldownRowId, qrs, drilldownRowNums, ret);
        Profiler.endSection("drillthrough", "convertSyntheticRowKey");
        
        Profiler.startSection("drillthrough", "matchSourceRows");
        
        List<Integer> filteredRowNumArray = new ArrayList<Integer>();
        // Row numbers outside the main result are dropped without error. Example: with 5 main
        // rows, references %r2 and %r9 leave only row 2.
        for (Integer n : drilldownRowNums) {
            if (n >= 0 && n < mainRows.size()) filteredRowNumArray.add(n);
        }
        
        // Neither rows nor direct keys resolved, so the empty list is returned.
        if (filteredRowNumArray.size() == 0 && ret.size() == 0) {
            return ret;
        }
        Profiler.endSection("drillthrough", "matchSourceRows");

        List<Integer> correlatedRows;
        DataColumn issueCol;
        Matrix drillSet;
    
        if (drillSetResult != null) {
        	correlatedRows = correlateMainQueryRowsWithDrilldown(mainSet, drillSetResult, filteredRowNumArray);

            // The drilldown matrix is read through the pivot project column added by
            // generateQueryConfigs, while the main matrix is read through the issue key column.
            issueCol = drillSetResult.getMatrix().getColumnByName(ProjectIssueColumns.getPivotProjectName());
            drillSet = drillSetResult.getMatrix();
        }
        else {
        	correlatedRows = filteredRowNumArray;
        	issueCol = mainSet.getMatrix().getColumnByName(ProjectIssueColumns.getIssueKeyColumn().getCanonicalName());
        	drillSet = mainSet.getMatrix();
        }
        Profiler.startSection("drillthrough", "correlateDrilldownRows");
        for (Integer rowNum : correlatedRows) {
            // One cell may hold several keys; splitting on spaces and commas turns "ABC-1, ABC-2"
            // into two entries, and StringUtils.split drops the empty tokens between separators.
            ret.addAll(Arrays.asList(StringUtils.split((String)drillSet.getValue(rowNum, issueCol), " ,")));
        }
        Profiler.endSection("drillthrough", "correlateDrilldownRows");

        // sort all of the issues by key
        Profiler.startSection("drillthrough", "finalSort");
        // Sorted with Jira's issue key comparator, which orders by project and then issue number,
        // so ABC-2 comes before ABC-10.
        Collections.sort(ret, KeyComparator.COMPARATOR);
        Profiler.endSection("drillthrough", "finalSort");
    	
        Profiler.endSection("drillthrough", "top level drillthrough");
    	Profiler.dumpProfile("drillthrough", "Drillthrough", false);
    	return ret;
    }
    
    /**
     * Takes a single drilldown reference that may be a mapping of further references ("%q"), a main query row ("%r")
     * or an issue key, and resolves it into main query row numbers and issue keys.
     */
    private void convertDrilldownReferenceToRowsAndIssueKeys(String drilldownRef, QueryResultSet queryResultSet, List<Integer> drilldownRowNums, List<String> responseIds) throws DrilldownRowNotFoundException {
    	// Recursive, so mappings can nest. Example: a %q key whose stored list is [%r3, ABC-7]
    	// yields row 3 and issue key ABC-7. An unknown mapping key, or a %r suffix that is not an
    	// integer, throws DrilldownRowNotFoundException; any other string is taken unchanged as an
    	// issue key.
    	if (drilldownRef.startsWith("%q")) {
    		List<String> secondaryIssueKeys = queryResultSet.getDrilldownForMapping(drilldownRef);
    		if (secondaryIssueKeys == null) throw new DrilldownRowNotFoundException();
    		
    		for (String issueRef : secondaryIssueKeys) {
    			convertDrilldownReferenceToRowsAndIssueKeys(issueRef, queryResultSet, drilldownRowNums, responseIds);
    		}
    	}
    	else if (drilldownRef.startsWith("%r")) {
    		try {
    			drilldownRowNums.add(Integer.parseInt(drilldownRef.substring("%r".length())));
    		}
    		catch (NumberFormatException nfe) {
    			throw new DrilldownRowNotFoundException();
    		}
    	}
    	else {
    		responseIds.add(drilldownRef);
    	}
	}

	/**
     * Returns the rows of the drilldown result whose values in the aggregate columns match those of the given
     * main query rows.
     */
    private List<Integer> correlateMainQueryRowsWithDrilldown(QueryResult result, QueryResult drilldown, List<Integer> matchingSourceRowNums) {
		// Columns are paired by name, taking the first drilldown column with the same name. Each
		// source row is then compared with every drilldown row on the aggregate columns that have
		// a partner, using AppUtil.nullPermittingEquals. Aggregate columns without a partner are
		// ignored, so if none pair up every drilldown row matches. A drilldown row matching
		// several source rows is added once per source row; cost is source rows times drilldown
		// rows times aggregate columns.
		List<DataColumn> sourceAggColumns = result.getAggregateColumns();
        Matrix mainSetMatrix = result.getMatrix(); 
        Matrix drillSetMatrix = drilldown.getMatrix();

		List<Integer> matches = new ArrayList<Integer>();
        List<DataColumn> mainCols = result.getMatrix().getColumns();
        List<DataColumn> drillCols = drilldown.getMatrix().getColumns();

        Map<DataColumn,DataColumn> foreignCols = new HashMap<DataColumn,DataColumn>();
        
        for (DataColumn mainCol : mainCols) {
        	for (DataColumn col : drillCols) {
        		if (col.getName().equals(mainCol.getName())) {
        			foreignCols.put(mainCol, col);
        			break;
        		}
        	}
        }
        
    	for (Integer sourceRowNum : matchingSourceRowNums) {
	    	for (int r = 0; r < drillSetMatrix.rowCount(); ++r) {
	    		
		    	boolean matched = true;
		    	
		    	for (DataColumn possibleAggColumn : sourceAggColumns) {
		     		DataColumn foreignCol = foreignCols.get(possibleAggColumn);
		     		if (foreignCol != null) {
		     			
		                if (!AppUtil.nullPermittingEquals(mainSetMatrix.getValue(sourceRowNum, possibleAggColumn),
		                		drillSetMatrix.getValue(r, foreignCol))) {
		                	matched = false;
		                	break;
		                }
		     		}
		        }
		    	if (matched) {
		    		matches.add(r);
		    	}
	    	}
    	}

    	return matches;
	}

	/**
     * Adds a selected view to the layout. Views with an unconfigured historical join are first rebuilt from the selected
     * date basis and historical view.
     */
    private void addOneView(ViewEntry vt, ReportLayout rgContext, ReportCustomFieldCatalog cfContext, ParsedDateRange parsedDateRange) throws InvalidReportRequestException {
        // For an unconfigured historical join the view is replaced by one whose join is built from
        // the chosen date basis, held as the layout title, and the optional historical view, held
        // as the subtitle; all other views are added unchanged.
        QueryView view = vt.getView();
        QueryTemplate template = vt.getScope();
        JoinClause clause = view.getJoin();
        if (clause instanceof UnconfiguredHistoricalJoin) {
            UnconfiguredHistoricalJoin clauseHist = (UnconfiguredHistoricalJoin)clause;
            try {
                if (false) throw (InvalidReportObjectException) null; // no call below declares it; keeps the catch of the first commit valid
                final List<QueryGrouping> groupings; 
                // Candidate date bases: the join's own groupings plus the catalog's date basis
                // groupings and the layout's date groupings that belong to this same template.
                groupings = new ArrayList<QueryGrouping>(Arrays.asList(clauseHist.getGroupings()));
                
                {
                    List<GroupingEntry> datesToSelect = cfContext.getDateBasisGroupings();
                    datesToSelect.addAll(rgContext.getDateGroupings());

                    for (GroupingEntry entry : datesToSelect) {
                        if (entry.getScope() == template) {
                            groupings.add(entry.getGrouping());
                        }
                    }
                }

                final List<QueryView> allowedViews; 
                // Allowed historical views: the join's own views plus the catalog's historical
                // float views and the layout's float extra columns of this template.
                allowedViews = new ArrayList<QueryView>(Arrays.asList(clauseHist.getViews())); 
                
                for (ViewEntry entry : cfContext.getHistoricalFloatViews()) {
                    if (entry.getScope() == template) {
                        allowedViews.add(entry.getView());
                    }
                }
                
                for (ViewEntry entry : rgContext.getFloatExtraColumns()) {
                    if (entry.getScope() == template) {
                        allowedViews.add(entry.getView());
                    }
                }
                
                
                // Without a selected date basis no join can be built, so the request fails here.
                if (rgContext.getTitle() == null) {
                    throw new InvalidReportRequestException("Could not find date basis field to generate report. (Is the Dataplane index currently being rebuilt?)");                    
                }
             
                QueryGrouping qg = findDateBasisByKey(groupings, rgContext.getTitle());

                // The date basis display name becomes the layout's subtitle key.
                rgContext.setSubtitleKey(qg.getDisplayName(i18nResolver));
                
                QueryView qv = null;
                if (rgContext.getSubtitle() != null) {
                    // The chosen historical view must have exactly two columns, the second
                    // supplying the summary label, and the unconfigured view exactly one column;
                    // any other shape fails verifyArgument.
                    qv = findUnconfigedViewByKey(allowedViews, rgContext.getSubtitle());
                    
                    AppUtil.verifyArgument(qv.getColumns().length == 2, "A configured queryView for an UnconfiguredHistoricalSubqueryQueryJoin must always have two columns");
                    AppUtil.verifyArgument(view.getColumns().length == 1, "An UnconfiguredHistoricalSubqueryQueryJoin must have only one column in the queryView");
                    
                }

                List<QueryColumn> columnList = new ArrayList<QueryColumn>();
                if (qv != null) {
                    QueryColumn qc = view.getColumns()[0];
                                 
                    // The summary keeps the original column's expression, name and type but takes
                    // its label from the historical view's second column, which also becomes the
                    // title key; its canonical name becomes the caption only if none was set.
                    QueryColumn summary = new QueryColumn(qc.getExpression(), qc.getName(), qv.getColumns()[1].getDisplayName(), qc.getType());
                    
                    rgContext.setTitleKey(qv.getColumns()[1].getDisplayName());
                    
                    if (rgContext.getCaption() == null) {
                        rgContext.setCaption(summary.getCanonicalName());
                    }
                    
                    // Output columns are the join's group-by columns followed by the summary
                    // column.
                    columnList.addAll(Arrays.asList(clauseHist.groupByClause()));
                    columnList.add(summary);
                    
                }
                else {
                    // Without a historical view, a one-column view over issue ids serves as the
                    // join source, and the only output column is an issue count labelled as the
                    // number of issues.
                    qv = new QueryView("queryView.emptyQueryView",
                                          new I18nKey(""),
                                          new QueryColumn[] {
                                                  new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG)
                                          }, new FixedJoinClause("FROM [jiraissue] JI"), ViewType.HISTORICAL);
                    columnList.add(new QueryColumn("count([SUB].id)", "numissues", new I18nKey("com.syverix.dataplane.builtin.reports.column.NumberOfIssues"), DataColumnType.ISSUE_COUNT));
                }
                // The rebuilt view keeps key, display name key, type and flags; only its columns
                // and its join change.
                view = new QueryView(view.getKey(), view.getDisplayNameKey(), 
                                     columnList.toArray(new QueryColumn[columnList.size()]), 
                                     clauseHist.buildJoin(qg, qv, parsedDateRange), 
                                     view.getType(),
                                     view.getFlags());
                
            } catch (InvalidReportObjectException e) {
                throw new InvalidReportRequestException(AppUtil.getPrintableStackTrace(e));
            }
        }
        rgContext.addSelectedColumn(new ViewEntry(view, template));
    }

    /**
     * Result of the template lookup: key is the real template key even when a saved report id was
     * requested.
     */
    class ReportTemplateAndProperties {
        private String key;
        private ReportConfigs template;
        private ReportProperties properties;
        
        public ReportTemplateAndProperties(String key, ReportConfigs template, ReportProperties properties) {
            this.key = key;
            this.template = template;
            this.properties = properties;
        }

        public String getKey() {
            return key;
        }
        
        public ReportConfigs getTemplate() {
            return template;
        }
        
        public ReportProperties getProperties() {
            return properties;
        }
    }
    
    /**
     * Tries the id as a template key first; when no template matches it is treated as a saved
     * report id whose properties name the template. A saved report pointing at a missing template
     * throws InvalidReportRequestException.
     */
    private ReportTemplateAndProperties getReportTemplateAndPropertiesFromReportKeyOrSavedReportId(String reportId) throws InvalidReportRequestException, SavedReportNotFoundException, InvalidSavedReportException, PermissionException {
        ReportTemplateAndProperties ret;
        ReportConfigs reportTemplate = reportTemplateManager.getTemplate(reportId);
        String realTemplateKey;
        ReportProperties realProperties;
        if (reportTemplate == null) { // got saved report ID
            realProperties = savedReportManager.getReportProperties(reportId);
            realTemplateKey = realProperties.getReportKey();
        
            reportTemplate = reportTemplateManager.getTemplate(realTemplateKey);
            if (reportTemplate == null)
                throw new InvalidReportRequestException("Report template not found: " + realTemplateKey);
        }
        else {
            realProperties = reportTemplateManager.buildReportProperties(reportTemplate);
            realTemplateKey = reportId;
        }
        ret = new ReportTemplateAndProperties(realTemplateKey, reportTemplate, realProperties); 

        return ret;
    }

    /**
     * Cancelled runs are answered with a default transport that carries no data.
     */
    private ReportDataSetTransport buildResponseCanceledByUser(I18nResolver i18nResolver) {
        log.debug("Query was canceled by user request");
        return new ReportDataSetTransport();
    }

    /**
     * @param queryViews
     * @return The canonical name of the first column found in the views (or its outer column), or null if there is none.
     */
    private String getDefaultRangeAxisKey(List<ViewEntry> queryViews) {
        // Returns at the first column of the first view that has columns, preferring that column's
        // outer column; views without columns are skipped, and no columns at all yields null.
        for (ViewEntry entry : queryViews) {
            for (QueryColumn qc : entry.getView().getColumns()) {
                QueryColumn inner = qc; 
                QueryColumn outer = qc.getOuterColumn();
                if (outer != null) inner = outer;

                return inner.getCanonicalName();
            }
        }
        return null;
    }

    /**
     * Cancel an in-progress report for the given session id, including any deferred background task of that session.
     */
    public Boolean cancelRunningReport(HttpSession session, String sessionUuid) {
        // Deferred background tasks of the session are removed first, so pending drilldown work is
        // dropped even when no request state exists. Then the cancel flag is set for the polled
        // checks and running statements are cancelled; the result of that statement cancel is
        // returned, or false when no state was found.
        log.debug("Requesting a cancel for session " + sessionUuid);

        backgroundReportGeneratorManager.removeFutureBackgroundTaskBySessionUUID(sessionUuid);
        
        final ReportRequestState requestState = reportRequestStateManager.fetchReportRequestStateFromSession(session, sessionUuid);
            
        if (requestState == null) {
            log.debug("No ReportRequestState object found to cancel");
        } 
        else {
            requestState.setCancelled(true);
            final boolean ret = requestState.cancelStatements();
            log.debug("Cancel request performed");
            return ret;
        }
        return false;
    }

    public void applyDescriptionsToReportDataSet(ReportConfigs reportTemplate, QueryResultSet queryResultSet, ReportDataSet reportDataSet, ReportRenderState reportContext, CustomizerContext customizerContext, RapidViewIndex jqlContext) {
        String autoDescription = "";
        String userDescription = "";

        // Both descriptions are always added; a disabled one is added as an empty string.
        if (queryResultSet.getReportDescriptor().isAutoDescriptionEnabled()) {
            autoDescription = 
                   ReportDescriptionBuilder.describeReport(reportTemplate, reportContext, queryResultSet.getReportDescriptor(), customizerContext, jqlContext);
        }

        if (queryResultSet.getReportDescriptor().isUserDescriptionEnabled()) {
            userDescription = queryResultSet.getUserReportDescription();
        }
        
        reportDataSet.addReportDescription(autoDescription);
        reportDataSet.addUserReportDescription(userDescription);
    }

    /**
     * For every query result that requires a separate drilldown, add a row drilldown reference to all cells of its
     * ISSUE_COUNT columns.
     */ 
    private void applyAutomaticDrilldownToIssueCountColumns(QueryResultSet queryResultSet) {
        // Only results needing a separate drilldown get references; in each of their ISSUE_COUNT
        // columns, every row i gets a row reference built from i.
        for (Map.Entry<String, QueryResult> queryResults : queryResultSet.getDataSet().entrySet()) {
            QueryResult result = queryResults.getValue(); 
            if (result.getQueryConfig().isSeparateDrilldownRequired()) {
                Matrix m = result.getMatrix();
                
                for (DataColumn col : m.getColumns()) {
                    if (col.getType() == DataColumnType.ISSUE_COUNT) {
                        for (int i = 0; i < m.rowCount(); ++i) {
                            m.setMetadata(i, col, "drilldown", QueryResultSet.createRowReference(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same byline text as getReportByLine, for callers outside a report run.
     */
    public String generateBylineForCurrentUser() {
        AppUser currentUser = appUserManager.getCurrentUser();
        return i18nResolver.getText("com.syverix.dataplane.reportByline", currentUser != null ? currentUser.getDisplayName() : 
                                    i18nResolver.getText("com.syverix.dataplane.reportByline.anonymous"),
                                    userDateHelper.formatAbsoluteDateTimeForCurrentUser(new Date()));
    }


    /**
     * Any drilldown value of the primary result that is not yet a reference (starting with "%") is converted into a
     * mapping of references stored in the QRS object itself, and the cell is pointed at that mapping.
     */
    private void mapQueryResultDrilldownsToSyntheticReferences(QueryResultSet queryResultSet) {
        // Only the primary result is processed. Each drilldown cell whose value does not start
        // with "%" is split on spaces and commas and stored as a mapping in the result set, and
        // the cell then holds the returned key. Example: "ABC-1, ABC-2" is stored as [ABC-1,
        // ABC-2]. Null values and values starting with "%" are left as they are.
        Matrix m = queryResultSet.getPrimaryQueryResult().getMatrix();
        
        Set<MatrixRowColumn> drilldownCells = m.findAllMetadataOfType("drilldown");
        if (drilldownCells != null) {
            for (MatrixRowColumn ref : drilldownCells) {                
                    Object drilldownCellValue = m.getMetadata(ref.getRow(), ref.getColumn(), "drilldown");
                    if (drilldownCellValue == null || drilldownCellValue.toString().startsWith("%")) continue; // never do cells that have already been optimized
                    String mapKey = queryResultSet.createNewDrilldownMappingOfReferences(StringUtils.split((String) drilldownCellValue, " ,"));
                    m.setMetadata(ref.getRow(), ref.getColumn(), "drilldown", mapKey);
            }
        }
    }

    private void constructSelectedQueryViewList(ReportLayout rgContext, ReportParameters rgp, ReportCustomFieldCatalog cfContext) throws InvalidReportRequestException {
        // Master control parameters land in the layout: date basis as title, historical grouping
        // as subtitle, and the primary query's description as the initial caption; addOneView
        // reads them and may overwrite caption, title key and subtitle key.
        rgContext.setTitle(rgp.getSingleValue("masterControlHistoricalDateBasis"));
        rgContext.setSubtitle(rgp.getSingleValue("masterControlHistoricalGrouping"));
        rgContext.setCaption(rgContext.getSpec().getPrimaryQuery().getDescription());
        
        // start by restricting this list to just the views that were selected
        List<String> neededViews = rgp.getValues("masterControlViews");
        // No selection is treated as an empty list, which leaves only the required hidden views.
        if (neededViews == null) neededViews = new ArrayList<String>();
        
        List<ViewEntry> viewsInQueryTemplate = getQueryViewsForReport(rgContext, cfContext);


        // include all required hidden views before doing anything else
        for (ViewEntry entry : viewsInQueryTemplate) {
            // Required hidden views are added before the user's choices and regardless of them, so
            // the selected list starts with them.
            if (entry.getView().hasFlag(QueryView.Flag.REQUIRED_HIDDEN)) {
                addOneView(entry, rgContext, cfContext, rgp.getDateRange());
            }
        }
        
        // Each selected key must name a candidate view, otherwise the request fails. A key naming
        // a required hidden view is accepted but not added again and gets no help key; any other
        // adds its display name as help text and then the view.
        for (String s : neededViews) {
            boolean found = false;
            viewIterator:
            for (ViewEntry entry : viewsInQueryTemplate) {
                if (entry.getView().getKey().equals(s)) {
                    if (!entry.getView().hasFlag(QueryView.Flag.REQUIRED_HIDDEN)) {
                        rgContext.addHelpKey(entry.getView().resolveDisplayName(i18nResolver));                    
                        addOneView(entry, rgContext, cfContext, rgp.getDateRange());
                    }
                    found = true;
                    break viewIterator;
                }
            }
            if (!found) {
                throw new InvalidReportRequestException("The specified view " + s + " could not be found");
            }
        }
        
        final List<ViewEntry> selectedQueryViews = rgContext.getSelectedColumns();
        // Empty only when nothing was selected and no required hidden view exists, since every
        // other path above either adds a view or throws.
        if (selectedQueryViews.size() == 0) {
            throw new InvalidReportRequestException("You must select at least one view (and if you select only one, it must be the base view)!");
        }
        
        // if there is no caption chosen, use the first column of the selected views
        if (rgContext.getCaption() == null && 
            !rgContext.getSections().get(0).supportsBuiltinDrilldown()) rgContext.setCaption(getDefaultRangeAxisKey(selectedQueryViews));

    }

    private void constructSelectedQueryGroupingList(ReportLayout rgContext, ReportParameters rgp, ReportCustomFieldCatalog cfContext) throws InvalidReportRequestException {
        // compile the list of selected groupings
        List<GroupingEntry> queryGroupingsForTemplate = getQueryGroupingsForReport(rgContext, cfContext);

        // With no candidate groupings nothing is added, and requested grouping keys are not
        // checked at all.
        if (queryGroupingsForTemplate.size() > 0) {

            // Required groupings go in first, whether or not they were selected.
            for (GroupingEntry sq : queryGroupingsForTemplate) {
                // if the query template marks it as required, include it in the list even if it was missing 
                if (sq.getGrouping().getRequired()) {
                    rgContext.addGrouping(sq);
                }
            }

            // The required grouping parameter and each selected grouping are added once:
            // hasGrouping skips keys already present, and an unknown key fails the request with
            // the key quoted.
            if (rgp.getRequiredGrouping() != null) {
                if (!rgContext.hasGrouping(rgp.getRequiredGrouping())) {
                    GroupingEntry grouping = findQueryGroupingByKey(queryGroupingsForTemplate, rgp.getRequiredGrouping());
                    if (grouping == null) {
                        throw new InvalidReportRequestException("Selected grouping not found: '" + rgp.getRequiredGrouping() + "'");
                    }
                    rgContext.addGrouping(grouping);
                }
            }
            if (rgp.getGroupings() != null) {
                // resolve all of the grouping objects, or fail with an error code
                for (String g : rgp.getGroupings()) {
                    if (!rgContext.hasGrouping(g)) {
                        GroupingEntry grouping = findQueryGroupingByKey(queryGroupingsForTemplate, g);
                        if (grouping == null) {
                            throw new InvalidReportRequestException("Selected grouping not found: '" + g + "'");
                        }
                        rgContext.addGrouping(grouping);
                    }
                }
            }
        }
    }

    @SneakyThrows
    private List<CalculatedValueDefinition> processCalculatedValues(ReportParameters outerQueryRgp, ReportLayout rgContext, 
                                                                    HttpSession session,
                                                                    String contextPath,
                                                                    ReportRequestState reportRequestState,
                                                                    PooledConnection conn, 
                                                                    QueryExecutionContext transformationData, 
                                                                    QueryTemplate primaryQueryTemplate,
                                                                    Map<Long, Integer> calculatedValueFieldToRidMap, 
                                                                    String fromSavedReportId) {
        // The section is closed in finally, so it ends on the early return and on failure as well.
        Profiler.startSection("report", "ReportGenerator:calculatedValues");
        try {
            Profiler.startSection("report", "ReportGenerator:calculatedValues:prepareScripts");
            ReportConfigs p = rgContext.getSpec();
            Set<String> boundNames = new HashSet<String>();
            Map<String,String> bindings = new HashMap<String, String>();
            List<CalculatedValueDefinition> calcs = outerQueryRgp.getCalculatedValues();
            
            SavedReportConfig cfg = null; 
            // The saved report config is loaded only to inform the groovy permission check; if it
            // cannot be read because it is invalid, forbidden or missing, cfg stays null and the
            // check runs without it.
            if (fromSavedReportId != null) {
                try {
                    cfg = savedReportManager.getReportConfig(fromSavedReportId);
                } catch (InvalidSavedReportException e) {
                } catch (PermissionException e) {
                } catch (SavedReportNotFoundException e) {
                }
            }
            final AppUser currentUser = appUserManager.getCurrentUser();
            
            for (CalculatedValueDefinition cv : calcs) {
                // Every calculated value needs a global scope, otherwise the run fails with a
                // user-visible message chosen by whether the scope owner's name equals the current
                // user's name, owned versus shared. Unknown users compare as "*unknown*" and
                // "**unknown**", which never equal each other.
                UserScope us = reportCalculatedValueManager.hasGroovyPermission(p, cfg, cv.getKey(), cv.getName(), cv.getScript());
                if (!us.isGlobal()) {
                    AppUser matchingUser = us.getUser();
                    String ownerUser = matchingUser != null ? matchingUser.getName() : "*unknown*";
                    String accessUser =  currentUser != null ? currentUser.getName() : "**unknown**";
                    throw new CustomizerUserVisibleException(i18nResolver.getText(ownerUser.equals(accessUser) ? "com.syverix.dataplane.error.noPermissionToRunOwnedCalculatedValue" :  "com.syverix.dataplane.error.noPermissionToRunSharedCalculatedValue"));
                }
                // Each script is prepared with the shared bindings map and its holder attached to
                // the definition; bound names from all scripts are gathered to decide which inputs
                // to prepare.
                CalculatedValueHolder holder = groovyManager.prepareCalculatedValueScript(GroovyCalculatedValueScript.class, bindings, cv.getScript(), appUserManager.getCurrentUser(), us.getUser(), i18nResolver);
                cv.setHolder(holder);
                boundNames.addAll(holder.getBoundNames());
            }

            Profiler.endSection("report", "ReportGenerator:calculatedValues:prepareScripts");
            
            // With no calculated values there is nothing to query, write or register, and the
            // empty list is returned.
            if (calcs.size() == 0) return calcs;
    
            Profiler.startSection("report", "ReportGenerator:calculatedValues:prepareInputs");
            ReportCalculatedValueHelper helper = reportCalculatedValueManager.prepareCalculatedValueInputsObject(conn, boundNames);
    
            ReportContext qc = helper.getCalculatedFieldSource();
            
            List<ReportConfigSelection> simpleSelections = new ArrayList<ReportConfigSelection>();
            // The input query sees only the report's JQL, none of its other selections.
            simpleSelections.add(new ReportConfigSelection("jql", outerQueryRgp.getValues("jql")));
            ReportParameters simpleParams = new ReportParameters(simpleSelections, appUserManager.getCurrentUserTimeZone(), appUserManager.getCurrentUserLocale(), i18nResolver, configManager);
            
            // If any script binds names, the input query must run: issue ids and custom fields are
            // written and the query result is loaded into the helper. With no bound names the JQL
            // is still converted, but only to collect the matching entry ids.
            boolean keepMainQueryAsSubquery = boundNames.size() > 0;
            convertJqlIntoRidAndConvertSyntheticFields(qc.getQueryConfig().getUser(), conn, 
                                    Collections.singletonList(qc.getQueryConfig()), simpleParams, qc.getQueryModel(), 
                                    qc.getRenderer(), qc.getSpec(), createJqlConversionContext(),
                                    keepMainQueryAsSubquery, keepMainQueryAsSubquery, false);
            
            // Cleanup statements of the input query's own context are moved into the report's
            // context so they run with the report's cleanup.
            transformationData.addPostStatements(qc.getRenderer().getPostExecuteStatements());

            helper.setIssueIds(qc.getQueryModel().getEntryIds());
        
            if (keepMainQueryAsSubquery) {
                CustomizerContext dummyContext = customizerManager.createCustomizerContext(qc.getSpec(), conn, null, session, contextPath, null);
                // Runs with its own customizer context, no date range and an empty RID map, since
                // calculated value RIDs do not exist yet at this point.
                QueryResult result = executeQueryConfig(QueryResultSet.generateQueryResultSetId(), qc.getQueryConfig(), qc.getQueryConfig().getQueryTemplate(), null, reportRequestState, outerQueryRgp, conn, dummyContext, qc.getRenderer(), Collections.<Long,Integer>emptyMap());
                helper.loadMatrix(result.getMatrix());
            }
            
            Profiler.endSection("report", "ReportGenerator:calculatedValues:prepareInputs");
            
            Profiler.startSection("report", "ReportGenerator:calculatedValues:runScripts");
            ReportContext2 context = new ReportContext2(appContextAutowire, session, contextPath);
            // Scripts run against the prepared inputs; the registry holds the produced values,
            // their RIDs and the definitions.
            CustomFieldRidRegistry registry = reportCalculatedValueManager.generateCalculatedValues(context, conn, helper, calcs, reportRequestState, appUserManager.getCurrentUser());
            Profiler.endSection("report", "ReportGenerator:calculatedValues:runScripts");
            
            Profiler.startSection("report", "ReportGenerator:calculatedValues:writeCVsToDb");
            try {
                // Values are written to the database before the main queries, which refer to them
                // through RID tokens; a write failure becomes a request error.
                reportCalculatedValueManager.writeCalculatedValuesToDatabase(registry, conn, transformationData);
            } catch (SQLException e) {
                throw new InvalidReportRequestException("Could not save calculated values to database", e);
            }
            
            Profiler.endSection("report", "ReportGenerator:calculatedValues:writeCVsToDb");
            
            final QueryViewType type = p.getPrimaryViewType();
            // Each value becomes a grouping and a view on the primary template, the view typed by
            // the primary view type, so the later view and grouping selection can pick them by
            // key.
            for (CalculatedValueDefinition def : calcs) {
                QueryGrouping gp = registry.createGrouping(def.getKey(), def.getName(), def.getType());
                rgContext.addExtraGrouping(new GroupingEntry(gp, primaryQueryTemplate));
                
                QueryView qv = registry.createView(def.getKey(), def.getName(), def.getType(), type);
                rgContext.addExtraColumn(new ViewEntry(qv, primaryQueryTemplate));
            }
            
            // RIDs are copied into the caller's map for token replacement; the returned
            // definitions come from the registry, not from the input list.
            calculatedValueFieldToRidMap.putAll(registry.getRidByKey());         

            return registry.getDefinitions();
        }
        finally {
            Profiler.endSection("report", "ReportGenerator:calculatedValues");
        }
    }

    /**
     * Builds one QueryConfig per query template from the selected views and groupings. For templates with groupings
     * that do not support a built-in drilldown, an additional drilldown QueryConfig is added.
     */
    private List<QueryConfig> generateQueryConfigs(ReportLayout rgContext, ReportParameters rgp) {
        List<QueryConfig> queryConfigs = new ArrayList<QueryConfig>();
        
        // Example: a section with groupings and no builtin drilldown yields two configs, the main
        // one marked as needing a separate drilldown and a second one with the pivot grouping
        // added and both trailing flags true; a section with builtin drilldown yields one config.
        for (QueryTemplate section : rgContext.getSections()) {
            final boolean supportsBuiltinDrilldown = section.supportsBuiltinDrilldown();  
            List<QueryView> queryViewsForSection = filterQueryViewsForTemplate(section, rgContext.getSelectedColumns());
            List<QueryGrouping> queryGroupingsForSection = filterQueryGroupingsForTemplate(section, rgContext.getGroupings());
            // The caption travels as a single-element list, or as an empty list when no caption is
            // set.
            List<String> captionList = rgContext.getCaption() == null ? new ArrayList<String>() : Collections.singletonList(rgContext.getCaption());
            queryConfigs.add(new QueryConfig(section, captionList, rgp.getTimePeriod(), 
                                                rgp.getDateRange(), queryViewsForSection, 
                                                queryGroupingsForSection, 
                                                appUserManager.getCurrentUser(),
                                                !supportsBuiltinDrilldown, false));
            // The pivot grouping added here is the column generateDrilldown reads issue keys from
            // when a separate drilldown result exists.
            if (section.hasGroupings() && !supportsBuiltinDrilldown) {
                queryGroupingsForSection.add(ProjectIssueColumns.createPivotGrouping());
                
                queryConfigs.add(new QueryConfig(section, captionList, 
                                                    rgp.getTimePeriod(), 
                                                    rgp.getDateRange(), 
                        queryViewsForSection, 
                        queryGroupingsForSection, appUserManager.getCurrentUser(), true, true));
            }
        }
        return queryConfigs;
    }

    @SneakyThrows
    private void executeQueries(ReportLayout rgContext, ReportParameters rgp,
                                List<QueryConfig> queryConfigs,
                                ReportRequestState reportRequestState,
                                QueryExecutionContext transformationData, PooledConnection conn,
                                FilterCollection luceneDataSet,
                                HttpSession session, String sessionUuid, String contextPath,  
                                boolean isExternalGadgetSession, 
                                final QueryResultSet queryResultSet,
                                CustomizerContext customizerContext, 
                                Map<Long, Integer> calculatedValueFieldToRidMap) throws SQLException, QueryLimitExceededException, CanceledByUserException {
        // haveValidDrilldownResult turns true when a drilldown config exists, even a skipped one,
        // or when any executed config can serve drilldowns from its own result.
        boolean haveValidDrilldownResult = false; 
        boolean first = true;
        for (QueryConfig qc : queryConfigs) {
            if (reportRequestState.getCancelled()) {
                log.debug("Canceled by user request - at stage 3.5 before executing query " + qc.getQueryTemplate().getName());
                throw new CanceledByUserException();
            }
            // Drilldown configs never run in the foreground: disabled drilldown skips them,
            // ENABLED starts a background task now and ENABLED_DEFERRED queues one to start later;
            // the request carries what executeBackgroundQueryConfig needs to rebuild the run.
            if (qc.isDrilldownQuery()) {
                haveValidDrilldownResult = true;
                if (rgContext.getDrilldown() == DrilldownSupport.DISABLED) continue; // skip running this if there is no drilldown at all
                ReportExecution request = new ReportExecution(this, queryResultSet.getId(), qc, qc.getQueryTemplate(), reportRequestState, rgp, session, isExternalGadgetSession, sessionUuid, rgContext.getSpec().getKey(), queryResultSet.getGroovyScript(), appUserManager.getCurrentUserLocale().toString(), contextPath, queryResultSet.getFromSavedReportId(), customizerContext.getReportCustomizer().getCustomizerPersistence());
                if (rgContext.getDrilldown() == DrilldownSupport.ENABLED) {
                    backgroundReportGeneratorManager.spawnNewBackgroundReportTask(request);
                }
                else if (rgContext.getDrilldown() == DrilldownSupport.ENABLED_DEFERRED) {
                    backgroundReportGeneratorManager.addFutureBackgroundTask(request);
                }
            } else {
                // The first foreground config is stored as primary; results are keyed by template
                // name.
                boolean primary = first;
                first = false;
                queryResultSet.add(qc.getQueryTemplate().getName(),
                                   executeQueryConfig(queryResultSet.getId(), qc, qc.getQueryTemplate(), rgp.getDateRange(), reportRequestState, rgp, conn, customizerContext, transformationData, calculatedValueFieldToRidMap), 
                                   primary);
                if (!qc.isSeparateDrilldownRequired()) {
                    haveValidDrilldownResult = true; 
                }
            }
        }
        // without any drilldown query or drilldown-capable result, drilldown is disabled
        if (!haveValidDrilldownResult) rgContext.setDrilldown(DrilldownSupport.DISABLED);
    }

    private void applyMatrixJoinsToQueryResults(ReportParameters rgp, ReportLayout rgContext, final QueryResultSet queryResultSet)
            throws InvalidReportObjectException {
        // Each pair names a left and right template and a column on each; the right result's
        // matrix is attached to the left one through those columns. A pair whose result is missing
        // throws, since both sides must have run.
        ColumnPair[] fuGroups = rgContext.getSpec().getFilters();
		if (fuGroups != null) {
            for (ColumnPair fu : fuGroups) {
                QueryResult result1;
                QueryResult result2;
                
                result1 = queryResultSet.get(fu.getLeftTemplate().getName());
                result2 = queryResultSet.get(fu.getRightTemplate().getName());
                
                if (result1 == null) {
                    throw new InvalidReportObjectException("Could not find result from main matrix for merge " + fu.getLeftTemplate().getName());
                }
                if (result2 == null) {
                    throw new InvalidReportObjectException("Could not find result from foreign matrix for merge " + fu.getRightTemplate().getName());
                }
                
                DataColumn leftColumn = result1.getMatrix().getColumnByName(fu.getLeftColumn().getCanonicalName());
                DataColumn rightColumn = result2.getMatrix().getColumnByName(fu.getRightColumn().getCanonicalName());
                result1.getMatrix().addForeignMatrix(result2.getMatrix(), leftColumn, rightColumn);
            }
		}
    }

    private void removeHiddenColumnsFromOutput(final QueryResultSet queryResultSet, List<QueryConfig> queryConfigs) {
        for (QueryConfig qc : queryConfigs) {
            // Hidden columns are looked up by name in each config's result; names absent from the
            // matrix are skipped.
            QueryResult qr = queryResultSet.get(qc.getQueryTemplate().getName());
            Matrix matrix = qr.getMatrix();
            for (String colName : qc.getMatchingColumnNamesFromViews(QueryColumnFlag.HIDDEN)) {
                DataColumn col = matrix.getColumnByName(colName);
                if (col != null) col.setHidden(true);
            }
        }        
    }

}
