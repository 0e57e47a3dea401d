/*
 * Serves downloads of a report result that has already been run, in a non-HTML format such as PDF,
 * CSV or Excel, picked by the uuid and format request parameters. service checks the parameters,
 * the current user and the format. It then opens a pooled connection and loads the stored
 * QueryResultSet. It resolves the report template either directly from the report id or through
 * saved report properties, and calls renderReport between reportRequestState.begin() and end().
 * renderReport runs the render and export customizers, picks the ReportView for the format and
 * streams its output into the response. Every failure becomes an HTTP error status, sent only
 * while the response is still uncommitted.
 */
package com.syverix.dataplane.report;

import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.RapidViewIndex;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.ReportView;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerManager;
import com.syverix.dataplane.customizer.ExportCustomizerImpl;
import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.result.QueryResultSetManager;
import com.syverix.dataplane.query.result.QueryResultSetNotFoundException;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.drilldown.DrilldownSupport;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.Initialization;
import com.syverix.dataplane.util.JiraAgileProxy;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.TempFileManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The purpose of this class is to handle the dynamic generation of report formats.
 *
 */
public class ReportDownloadServlet extends DownloadServlet {
    private static final long serialVersionUID = 61001013L;
    private static final Logger logger = LoggerFactory.getLogger(ReportDownloadServlet.class);

    /**
     * Passed into every ReportRenderState built here; nothing in this class sets it to anything
     * but true.
     */
    private boolean renderAsVector = true;

    private ReportTemplateManager reportTemplateManager;
    private SavedReportManager savedReportManager;
    private QueryResultSetManager queryResultSetManager;
    private ArsenaleConnectionFactory arsenaleConnectionFactory;
    private Initialization initialization;
    private SoyTemplateRenderer soyTemplateRenderer;
    private AvatarService avatarService;
    private ChartUtil chartUtil;
    private AppContextAutowire appContextAutowire;
    private AppUserManager appUserManager;
    private TempFileManager tempFileManager;
    private ReportRequestStateManager reportRequestStateManager;
    private CustomizerManager customizerManager;
    private ReportGenerator reportGenerator;
    private JiraAgileProxy jiraAgileProxy;

    public ReportDownloadServlet(AppContextAutowire appContextAutowire,
                                 AppUserManager appUserManager,
                                 CustomizerManager customizerManager,
                                 ReportTemplateManager reportTemplateManager,
                                 SavedReportManager savedReportManager,
                                 QueryResultSetManager queryResultSetManager,
                                 ArsenaleConnectionFactory arsenaleConnectionFactory,
                                 @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                                 @ComponentImport AvatarService avatarService,
                                 ChartUtil chartUtil,
                                 Initialization initialization,
                                 TempFileManager tempFileManager,
                                 ReportRequestStateManager reportRequestStateManager,
                                 ReportGenerator reportGenerator,
                                 JiraAgileProxy jiraAgileProxy
    ) {
        this.appUserManager = appUserManager;
        this.appContextAutowire = appContextAutowire;
        this.customizerManager = customizerManager;
        this.reportTemplateManager = reportTemplateManager;
        this.savedReportManager = savedReportManager;
        this.queryResultSetManager = queryResultSetManager;
        this.arsenaleConnectionFactory = arsenaleConnectionFactory;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.avatarService = avatarService;
        this.chartUtil = chartUtil;
        this.initialization = initialization;
        this.tempFileManager = tempFileManager;
        this.reportRequestStateManager = reportRequestStateManager;
        this.reportGenerator = reportGenerator;
        this.jiraAgileProxy = jiraAgileProxy;
    }

    /**
     * Builds a context-relative link to this servlet, for example context "/jira", PDF and uuid
     * "abc" give "/jira/plugins/servlet/dataplane/report?format=pdf&uuid=abc", which service
     * parses back through format and uuid.
     */
    public static String getReportUri(String reportId, ReportFormat reportFormat, String uuid, ReportContext2 appContext) {
        return appContext.getContextPath() + "/plugins/servlet/dataplane/report" +
                "?format=" + reportFormat.getKey() +
                "&uuid=" + uuid;
    }

    /**
     * Each check returns as soon as an error status is sent, so the order matters: the parameters
     * are checked before login, login before format parsing, and all of them before a database
     * connection is opened.
     */
    @Override
    public final void service(ServletRequest req, ServletResponse resp) throws IOException {
        initialization.possiblePluginEnabledEvent();

        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) resp;
        final HttpSession session = request.getSession();
        final String uuid = req.getParameter("uuid");
        final String reportFormatStr = req.getParameter("format");
        final String reportNameMaybe = req.getParameter("name");
        final String userDescriptionMaybe = req.getParameter("userDescription");

        // A missing uuid or format answers 404 even to anonymous callers, because this runs before
        // the user check.
        if (uuid == null || reportFormatStr == null) {
            sendErrorIfUncommitted(response, HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (appUserManager.getCurrentUser() == null) {
            sendErrorIfUncommitted(response, HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        ReportFormat reportFormat;
        try {
            // The key is matched case-insensitively against the enum constant names, so "pdf" or
            // "Pdf" give PDF; an unknown value such as "docx" makes valueOf throw
            // IllegalArgumentException, which is caught here and answered with 501.
            reportFormat = ReportFormat.valueOf(reportFormatStr.toUpperCase());
        } catch (RuntimeException e) {
            logger.error("Unknown ReportFormat: " + reportFormatStr.toUpperCase());
            sendErrorIfUncommitted(response, HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        // Only plain HTML is refused here; HTML_GADGET and HTML_GADGET_WALLBOARD pass and succeed
        // only if the template has a ReportView for them.
        if (reportFormat == ReportFormat.HTML) {
            logger.error("Cannot return HTML format from ReportDownloadServlet");
            sendErrorIfUncommitted(response, HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        // Removes every ".." pair before the lookup, for example "a..b" becomes "ab" and "a...b"
        // becomes "a.b".
        String safeUuid = uuid.replaceAll("\\.\\.", "");
        boolean reportRendered;

        // Declared outside the try so the finally block below gets the connection on every exit
        // path, including when getDefaultConnection throws before it is assigned.
        PooledConnection connection = null;
        try {
            connection = this.arsenaleConnectionFactory.getDefaultConnection();

            // The result is looked up by uuid for the current user; if none exists, the
            // QueryResultSetNotFoundException is caught below and answered with 404.
            QueryResultSet queryResultSet = queryResultSetManager.getQueryResultSet(safeUuid, appUserManager.getCurrentUser(), connection, true, true);

            //give the user a chance to override this, maybe
            if (reportNameMaybe != null && reportNameMaybe.trim().length() > 0) {
                queryResultSet.setReportName(reportNameMaybe);
            }

            //give the user a chance to override this
            if (userDescriptionMaybe != null) {
                queryResultSet.setUserReportDescription(userDescriptionMaybe);
            }

            if (queryResultSet == null) {
                sendErrorIfUncommitted(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            String reportId = queryResultSet.getReportId();
            // The report id is tried first as a template key; if no template matches, it is
            // treated as a saved report id, and the saved properties supply the template key, with
            // 404 and a message when that key has no template either.
            ReportConfigs reportTemplate = reportTemplateManager.getTemplate(reportId);
            ReportProperties reportProperties = null;

            if (reportTemplate != null) {
                reportProperties = reportTemplateManager.buildReportProperties(reportTemplate);
            } else {
                reportProperties = savedReportManager.getReportProperties(reportId);
                reportTemplate = reportTemplateManager.getTemplate(reportProperties.getReportKey());

                if (reportTemplate == null) {
                    String msg = "Report template not found: " + reportProperties.getReportKey();
                    sendErrorWithMessageIfUncommitted(response, HttpServletResponse.SC_NOT_FOUND, msg);
                    return;
                }
            }

            // begin() and end() bracket only the render, and end() runs in the finally block even
            // when renderReport throws.
            ReportRequestState reportRequestState = reportRequestStateManager.fetchOrCreateReportRequestStateFromSession(
                    session, false, AppUtil.getNewSessionUuid());
            reportRequestState.begin();
            try {
                reportRendered = renderReport(session, request.getContextPath(), connection, reportProperties, reportTemplate, queryResultSet, reportFormat, reportRequestState, request, response);
            } finally {
                reportRequestState.end();
            }

            // A false result becomes 500 only if nothing has been committed yet; once the view has
            // begun writing, the partial body stays and no status is changed.
            if (!reportRendered) {
                sendErrorIfUncommitted(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } catch (QueryResultSetNotFoundException e) {
            logger.debug("User requested to download from a report result that does not exist or has been purged", e);
            sendErrorIfUncommitted(response, HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (InvalidReportRequestException e) {
            logger.error("Could not process report request", e);
            sendErrorIfUncommitted(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (SavedReportNotFoundException e) {
            sendErrorIfUncommitted(response, HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (InvalidSavedReportException e) {
            logger.error("Could not load saved report", e);
            sendErrorIfUncommitted(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (PermissionException e) {
            sendErrorIfUncommitted(response, HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch (SQLException e) {
            logger.error("Could not obtain SQL connection during report export", e);
            sendErrorIfUncommitted(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (Exception e) {
            logger.error("Caught exception during report export", e);
            sendErrorIfUncommitted(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            // Reached on every return inside the try as well, so the pooled connection is handed
            // back after both success and error paths.
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
        }
    }

    /**
     * Returns true once the view has rendered. It returns false when the template has no view for
     * the format or when IO, customizer or render exceptions occur, and these are logged here.
     * Other runtime exceptions propagate to the catch-all in service.
     */
    private boolean renderReport(HttpSession session,
                                 String contextPath,
                                 PooledConnection conn,
                                 ReportProperties reportProperties,
                                 ReportConfigs reportDefinition,
                                 QueryResultSet queryResultSet,
                                 ReportFormat reportFormat,
                                 ReportRequestState reportRequestState,
                                 HttpServletRequest request,
                                 HttpServletResponse response
    ) {
        // Kept outside the try so the finally block can close it; it stays null when the method
        // returns before the view is found.
        BufferedOutputStream _responseStream = null;

        // The download name is the saved report name unless the result set carries a non-blank
        // name, which the name parameter may have set; the format's extension is then added
        // through getDownloadFilename.
        String downloadFileName = reportProperties.getName();

        if (StringUtils.isNotBlank(queryResultSet.getReportName())) downloadFileName = queryResultSet.getReportName();

        downloadFileName = AppUtil.getDownloadFilename(downloadFileName, reportFormat.getFileExtension());
        ReportDataSet datas = new ReportDataSet();

        // Download rendering uses fixed settings: drilldown disabled, both chart and table shown,
        // and the computed download file name; customizers are attached later, once they have run.
        ReportRenderState renderState = new ReportRenderState(
                reportDefinition,
                appContextAutowire,
                session,
                contextPath,
                soyTemplateRenderer,
                queryResultSet.getColumnNameMapping(),
                reportDefinition.getProperties(),
                avatarService,
                chartUtil,
                reportRequestState,
                queryResultSet,
                queryResultSet.getOptionalDataViews(),
                queryResultSet.getDataViewFormats(),
                DrilldownSupport.DISABLED,
                2.0,
                0,
                0,
                false,
                renderAsVector,
                ReportGeneratorShow.BOTH,
                downloadFileName,
                request,
                response
        );

        try {
            datas.addReportByline(queryResultSet.getReportDescriptor().getReportByLine());

            // The context is built from the result set's stored script and saved report id, and
            // the result set's customizer persistence is attached before any customizer runs.
            CustomizerContext customizerContext = customizerManager.createCustomizerContext(
                    reportGenerator, conn, reportDefinition, queryResultSet.getGroovyScript(), session, contextPath, queryResultSet.getFromSavedReportId());
            customizerContext.getReportCustomizer().setCustomizerPersistence(queryResultSet.getCustomizerPersistence());

            // Descriptions are applied before the render customizers run, so the customizers see a
            // data set and render state that are already filled.
            reportGenerator.applyDescriptionsToReportDataSet(reportDefinition, queryResultSet, datas, renderState, customizerContext, new RapidViewIndex(jiraAgileProxy, appUserManager.getCurrentUser()));

            // Render customizers run first so their report description can be read next; export
            // customizers run afterwards, and both are attached to renderState before the view
            // renders.
            customizerManager.runRenderCustomizers(customizerContext, queryResultSet);
            RenderCustomizerImpl renderCustomizer = customizerManager.getRenderCustomizer(customizerContext);
            String description = renderCustomizer.getReportDescription();
            // A null description from the customizer leaves the data set without a description
            // entry.
            if (description != null) datas.addReportDescription(description);
            datas.addReportQueryResultSetUuid(queryResultSet.getId());
            datas.addShow(ReportGeneratorShow.BOTH.toString());

            customizerManager.runExportCustomizers(customizerContext);
            ExportCustomizerImpl exportCustomizer = customizerManager.getExportCustomizer(customizerContext);

            renderState.setRenderCustomizer(renderCustomizer);
            renderState.setExportCustomizer(exportCustomizer);

            String reportKey = reportDefinition.getKey();
            ReportView reportView = reportDefinition.findFormat(reportFormat);

            // A missing view ends the method before the output stream is opened, so service can
            // still send its 500 status.
            if (reportView == null) {
                logger.error("No ReportView of type '" + reportFormat + "' found for report '" + reportKey + "'");
                return false;
            }

            // The response stream is wrapped only at this point, so every earlier failure leaves
            // the response uncommitted.
            _responseStream = new BufferedOutputStream(response.getOutputStream());

            reportView.render(_responseStream, reportDefinition, datas, queryResultSet, reportKey, queryResultSet.getReportName(), reportProperties.getDescription(), renderState);
        } catch (IOException e) {
            logger.error("IO exception", e);
            return false;
        } catch (CustomizerException e) {
            logger.error("Got customizer exception", e);
            return false;
        } catch (ReportRenderException e) {
            logger.error("Could not render report", e);
            return false;
        } finally {
            // Closing the buffered stream flushes any remaining bytes into the response; it runs
            // after success and after each caught exception.
            AppUtil.optionallyCloseOutputStreamEatExceptions(_responseStream);
        }

        return true;
    }
}
