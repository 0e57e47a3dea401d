/*
 * Serves the REST endpoints a dashboard gadget calls: a paged search over the reports that can be
 * picked, the full set of gadget configuration options, and a startup payload. Both configuration
 * endpoints first ask AuthorizationManager to verify the report user, turn a PermissionException
 * into a forbidden response, and send results through RestResource's buildResponse.
 * GadgetReportsSelect2Provider supplies the report choices in both, and getGadgetConfig takes its
 * report option's server-side URL from that same provider.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.EmptyClientContext;
import com.syverix.dataplane.EmptyOptionContext;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.gadget.GadgetReportsSelect2Provider;
import com.syverix.dataplane.report.recent.RecentReportManager;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.rest.transport.GadgetConfigOptionsTransport;
import com.syverix.dataplane.rest.transport.GadgetStartupResponseTransport;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/gadget")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class GadgetRestResource extends RestResource {

    private static final Logger log = LoggerFactory.getLogger(GadgetRestResource.class);

    // Keys of the options getGadgetConfig returns; it adds them in the order report, refresh,
    // show, legendMaxCount.
    private static final String GADGET_REPORT_SELECTION_KEY = "report";
    private static final String GADGET_REFRESH_INTERVAL_KEY = "refresh";
    private static final String LEGEND_MAX_COUNT_KEY = "legendMaxCount";
    private static final String GADGET_SHOW_KEY = "show";

    // Values of the show option, public so other code can compare a stored choice against them;
    // SHOW_CHART is the default when the request carries no currentShow.
    public static final String SHOW_CHART = "chart";
    public static final String SHOW_TABLE = "table";
    public static final String SHOW_BOTH = "both";

    // Refresh values are minute counts held as strings, with "false" meaning no refresh.
    // getGadgetConfig offers never, 15, 30, 60 and 120, and falls back to REFRESH_NEVER when
    // currentRefresh is absent.
    private static final String REFRESH_NEVER = "false";
    private static final String REFRESH_1_MIN = "1";
    private static final String REFRESH_15_MIN = "15";
    private static final String REFRESH_30_MIN = "30";
    private static final String REFRESH_1_HOUR = "60";
    private static final String REFRESH_2_HOURS = "120";

    private SavedReportManager savedReportManager;
    // Guards both configuration endpoints; its verify call throws PermissionException to refuse a
    // user.
    private AuthorizationManager authorizationManager;
    // Supplies the base URL for the absolute report directory link.
    private ApplicationProperties applicationProperties;

    private AppUtil appUtil;

    private RecentReportManager recentReportManager;

    private AppUserManager appUserManager;
    // Lists and searches the reports offered in the gadget's report option, and supplies that
    // option's server-side URL.
    private GadgetReportsSelect2Provider reportsOptionsProvider;

    // The two @ComponentImport parameters come from the host application's services and the rest
    // from this plugin's components; the I18nResolver and the two config managers go up to
    // RestResource together with the indexer manager.
    public GadgetRestResource(@ComponentImport I18nResolver i18nResolver,
                              ConfigManager configManager,
                              CachedValuesConfigManager cachedValuesConfigManager,
                              SavedReportManager savedReportManager,
                              AuthorizationManager authorizationManager,
                              IndexerManager indexerManager,
                              @ComponentImport ApplicationProperties applicationProperties,
                              AppUtil appUtil, RecentReportManager recentReportManager,
                              AppUserManager appUserManager,
                              GadgetReportsSelect2Provider reportsOptionsProvider) {
        super(i18nResolver, configManager, cachedValuesConfigManager, indexerManager);
        this.savedReportManager = savedReportManager;
        this.authorizationManager = authorizationManager;
        this.applicationProperties = applicationProperties;
        this.appUtil = appUtil;
        this.recentReportManager = recentReportManager;
        this.appUserManager = appUserManager;
        this.reportsOptionsProvider = reportsOptionsProvider;
    }

    // Returns one page of report choices for a search term. The inner finally closes
    // top:buildResponse even when the provider or buildResponse throws, before the outer catch
    // blocks run, and the outer finally then closes top on every path.
    @GET
    @Path("/config/reports")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadReportsControlOptions(@Context HttpServletRequest req,
                                              @QueryParam("searchTerm") java.lang.String searchTerm,
                                              @QueryParam("page") int pageNum,
                                              @QueryParam("offset") int offset) {
        Profiler.resetContext("gadgetConfig");
        Profiler.startSection("gadgetConfig", "top");
        try {
            Profiler.startSection("gadgetConfig", "top:auth");
            authorizationManager.verifyReportUserAuthorization();
            Profiler.endSection("gadgetConfig", "top:auth");

            // An empty client context is passed, so from this endpoint the provider sees only the
            // search term, page and offset.
            EmptyClientContext context = new EmptyClientContext();

            try {
                Profiler.startSection("gadgetConfig", "top:buildResponse");
                return buildResponse(
                        reportsOptionsProvider.fetchServerSideOptions(
                                context,
                                searchTerm,
                                pageNum, offset
                        )
                );
            } finally {
                Profiler.endSection("gadgetConfig", "top:buildResponse");
            }
        } catch (PermissionException e) {
            return buildForbiddenErrorResponse(e);
        } catch (Exception e) {
            log.error("Could not obtain list of reports for gadget configuration", e);
            return Response.serverError().build();
        } finally {
            Profiler.endSection("gadgetConfig", "top");
        }
    }

    // Builds the gadget's configuration form. @AnonymousAllowed lets requests without a logged-in
    // user reach the method, so access rests on verifyReportUserAuthorization. The other current*
    // values are echoed back as the selected values, while currentReport only goes to the
    // provider.
    @GET
    @AnonymousAllowed
    @Path("/config")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getGadgetConfig(@Context HttpServletRequest req,
                                    @QueryParam("currentReport") String currentReport,
                                    @QueryParam("currentRefresh") String currentRefresh,
                                    @QueryParam("currentShow") String currentShow,
                                    @QueryParam("currentLegendMaxCount") String currentLegendMaxCount) {
        log.debug("REST get gadget configuration");
        try {
            authorizationManager.verifyReportUserAuthorization();
            List<ReportConfigOption> options = new ArrayList<ReportConfigOption>();
            EmptyClientContext clientContext = new EmptyClientContext();
            EmptyOptionContext optionContext = new EmptyOptionContext();

            List<ReportConfigOptionValue> acceptableValues =
                    reportsOptionsProvider.buildAcceptableValues(currentReport, optionContext, clientContext);

            // With no acceptable reports the options list stays empty and the transport's second
            // argument is false, so the gadget gets no options but still receives the directory
            // link. Otherwise the first acceptable value becomes the report selection: if the
            // provider returns [A, B], the selected list is [A's key].
            if (!acceptableValues.isEmpty()) {
                options.add(new ReportConfigOption(GADGET_REPORT_SELECTION_KEY, acceptableValues,
                        Arrays.asList(acceptableValues.get(0).getKey()),
                        new I18nKey("com.syverix.dataplane.gadget.config.report.label"),
                        new I18nKey("com.syverix.dataplane.gadget.config.report.description"),
                        null, "AdvancedServerSideSingleSelectOptionView"));
                // options.get(0) is the report option, because it is the first element added to a
                // list that started empty.
                options.get(0).setServerSideUrl(reportsOptionsProvider.getServerSideUrl(null));

                List<ReportConfigOptionValue> refreshAcceptableValues = new ArrayList<ReportConfigOptionValue>();
                refreshAcceptableValues.add(new ReportConfigOptionValue(REFRESH_NEVER,
                        getI18nResolver().getText("gadget.common.refresh.never")));
                refreshAcceptableValues.add(new ReportConfigOptionValue(REFRESH_15_MIN,
                        getI18nResolver().getText("gadget.common.refresh.minutes", 15)));
                refreshAcceptableValues.add(new ReportConfigOptionValue(REFRESH_30_MIN,
                        getI18nResolver().getText("gadget.common.refresh.minutes", 30)));
                refreshAcceptableValues.add(new ReportConfigOptionValue(REFRESH_1_HOUR,
                        getI18nResolver().getText("gadget.common.refresh.hour", 1)));
                refreshAcceptableValues.add(new ReportConfigOptionValue(REFRESH_2_HOURS,
                        getI18nResolver().getText("gadget.common.refresh.hours", 2)));

                // A missing currentRefresh becomes "false", so a gadget with no saved interval is
                // shown as "never".
                List<String> refreshValues = new ArrayList<String>();
                refreshValues.add(currentRefresh != null ? currentRefresh : REFRESH_NEVER);
                I18nKey label = new I18nKey("com.syverix.dataplane.gadget.refreshInterval.label");
                options.add(new ReportConfigOption(GADGET_REFRESH_INTERVAL_KEY, refreshAcceptableValues,
                        refreshValues,
                        label,
                        new I18nKey("com.syverix.dataplane.gadget.refreshInterval.description"),
                        null, "AdvancedDropdownOptionView"));

                List<ReportConfigOptionValue> showOptions = new ArrayList<ReportConfigOptionValue>();
                showOptions.add(new ReportConfigOptionValue(SHOW_CHART,
                        getI18nResolver().getText("com.syverix.dataplane.gadget.show.chart")));
                showOptions.add(new ReportConfigOptionValue(SHOW_TABLE,
                        getI18nResolver().getText("com.syverix.dataplane.gadget.show.table")));
                showOptions.add(new ReportConfigOptionValue(SHOW_BOTH,
                        getI18nResolver().getText("com.syverix.dataplane.gadget.show.both")));

                List<String> showValues = new ArrayList<String>();
                showValues.add(currentShow != null ? currentShow : SHOW_CHART);
                options.add(new ReportConfigOption(GADGET_SHOW_KEY, showOptions,
                        showValues,
                        new I18nKey("com.syverix.dataplane.gadget.show.label"),
                        new I18nKey("com.syverix.dataplane.gadget.show.description"),
                        null, "AdvancedDropdownOptionView"));

                // The legend count option has no fixed choices, is entered through
                // IntegerOptionView, and stays unselected when currentLegendMaxCount is absent;
                // its sixth argument is an I18nKey for the default choice instead of null.
                List<String> legendMaxCountValues = new ArrayList<String>();
                if (currentLegendMaxCount != null) {
                    legendMaxCountValues.add(currentLegendMaxCount);
                }
                options.add(new ReportConfigOption(LEGEND_MAX_COUNT_KEY, new ArrayList<ReportConfigOptionValue>(),
                        legendMaxCountValues,
                        new I18nKey("com.syverix.dataplane.gadget.config.legendMaxCount.label"),
                        new I18nKey("com.syverix.dataplane.gadget.config.legendMaxCount.desc"),
                        new I18nKey("com.syverix.dataplane.gadget.config.legendMaxCount.defaultOption"),
                        "IntegerOptionView"));
            }
            // The base URL is joined directly to a path that starts with a slash, which gives a
            // full link rather than one relative to the requesting page.
            String absoluteReportDirectoryLink = applicationProperties.getBaseUrl() + "/secure/DataplaneReportDirectory!default.jspa";
            return buildResponse(new GadgetConfigOptionsTransport(
                    options, !acceptableValues.isEmpty(), absoluteReportDirectoryLink));
        } catch (PermissionException e) {
            return buildForbiddenErrorResponse(e);
        } catch (Exception e) {
            // Other failures go to buildInternalServerErrorResponse without a log call here,
            // unlike in loadReportsControlOptions.
            return buildInternalServerErrorResponse(e);
        }
    }

    // Runs with no authorization check and returns a fresh session UUID from AppUtil, the Jira
    // version from appUtil, and true as the third argument exactly when there is no current user.
    @GET
    @AnonymousAllowed
    @Path("/startup")
    public Response getGadgetStartup() {
        return buildResponse(new GadgetStartupResponseTransport(
                AppUtil.getNewSessionUuid(), appUtil.getJiraVersion(),
                appUserManager.getCurrentUser() == null
        ));
    }
}
