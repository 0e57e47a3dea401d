/*
 * Serves the report REST endpoints under /report: listing and reading report properties, editing
 * name, description, sharing and favorite flag, changing owners, managing schedules, sending,
 * deleting, loading and saving report configuration, running reports interactively or as gadgets,
 * and cancelling runs. Every handler runs an AuthorizationManager check before its work, delegates
 * to one or two injected collaborators, and wraps the result with buildResponse from RestResource.
 * Each handler maps exceptions to responses itself: permission failures become forbidden
 * responses, several not-found and invalid-input types become not-found responses, and the rest
 * become server-error responses, except the gadget run endpoint, which reports every error with
 * status OK. Handlers that load or run reports borrow a pooled database connection and hand it
 * back in a finally block. All collaborators arrive through the constructor and are never
 * reassigned afterwards.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.StringClientContext;
import com.syverix.dataplane.ReportSchedule;
import com.syverix.dataplane.ConfigKey;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.groovy.GroovyScriptException;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.query.jql.SyntheticDatabaseTableException;
import com.syverix.dataplane.query.result.QueryResultSetNotFoundException;
import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.report.InvalidQueryTemplateException;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.report.ReportGeneratorShow;
import com.syverix.dataplane.report.ReportMailer;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.ReportSharing;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.UserVisibleInputFormatException;
import com.syverix.dataplane.report.config.ReportConfigGenerator;
import com.syverix.dataplane.report.config.sharing.SharingControlSelect2Provider;
import com.syverix.dataplane.report.config.superbar.SuperBarSelect2Provider;
import com.syverix.dataplane.report.drilldown.DrilldownSupport;
import com.syverix.dataplane.report.recent.RecentReportManager;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.report.schedule.InvalidReportScheduleException;
import com.syverix.dataplane.report.schedule.ReportScheduleConfigGenerator;
import com.syverix.dataplane.report.schedule.ReportScheduleManager;
import com.syverix.dataplane.report.schedule.ReportScheduleNotFoundException;
import com.syverix.dataplane.rest.transport.CancelReportRequestTransport;
import com.syverix.dataplane.rest.transport.ConfigOptionsTransport;
import com.syverix.dataplane.rest.transport.ConfigSelectionsTransport;
import com.syverix.dataplane.rest.transport.ReportDataSetTransport;
import com.syverix.dataplane.rest.transport.ReportIdTransport;
import com.syverix.dataplane.rest.transport.ReportPropertiesListTransport;
import com.syverix.dataplane.rest.transport.ReportPropertiesTransport;
import com.syverix.dataplane.rest.transport.RunReportRequestTransport;
import com.syverix.dataplane.rest.transport.SaveReportRequestTransport;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.Initialization;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class-level media types cover XML and JSON, but most handlers narrow production or consumption
 * to JSON with their own annotations, and those method-level annotations take precedence for that
 * handler.
 */
@Path("/report")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class ReportRestResource extends RestResource {
   private static final Logger log = LoggerFactory.getLogger(ReportRestResource.class);
   // Accepted values of the "type" query parameter of getAllReportProperties; each selects one
   // source of report properties, and "all" is the default when the parameter is absent.
   private static final String REPORT_TYPE_REPORT_TEMPLATES = "templates";
   private static final String REPORT_TYPE_ALL_SAVED_REPORTS = "all";
   private static final String REPORT_TYPE_CURRENT_USER_SAVED_REPORTS = "user";
   private static final String REPORT_TYPE_OTHER_USERS_SAVED_REPORTS = "others";
   private static final String REPORT_TYPE_GADGET_REPORTS = "gadget";
   // Collaborators are used per request and hold no request state here; the I18n resolver, config
   // managers and indexer manager live in the superclass and are read back through its getters.
   private ReportConfigGenerator reportConfigGenerator;
   private ReportScheduleConfigGenerator reportScheduleConfigGenerator;
   private ReportScheduleManager reportScheduleManager;
   private ReportMailer reportMailer;
   private ArsenaleConnectionFactory connectionFactory;
   private ReportGenerator reportGenerator;
   private ReportTemplateManager reportTemplateManager;
   private SavedReportManager savedReportManager;
   private AuthorizationManager authorizationManager;
   private Initialization initialization;
   private RecentReportManager recentReportManager;
   private AppUserManager appUserManager;
   private SuperBarSelect2Provider superBarSelect2Provider;
   private SharingControlSelect2Provider sharingSelect2Provider;
   
   // Only the superclass-owned dependencies go to super; indexerManager is not kept in a field
   // here, so runSavedReport reaches it through getIndexerManager().
   public ReportRestResource(@ComponentImport I18nResolver i18n,
                             ConfigManager configManager,
                             CachedValuesConfigManager cachedValuesConfigManager,
                             ReportConfigGenerator reportConfigGenerator,
                             ReportScheduleConfigGenerator reportScheduleConfigGenerator,
                             ReportScheduleManager reportScheduleManager,
                             ReportMailer reportMailer,
                             ArsenaleConnectionFactory connectionFactory,
                             ReportGenerator reportGenerator,
                             ReportTemplateManager reportTemplateManager,
                             SavedReportManager savedReportManager,
                             AuthorizationManager authorizationManager,
                             Initialization initialization,
                             IndexerManager indexerManager,
                             RecentReportManager recentReportManager,
                             AppUserManager appUserManager,
                             SuperBarSelect2Provider superBarSelect2Provider,
                             SharingControlSelect2Provider sharingSelect2Provider) {
      super(i18n, configManager, cachedValuesConfigManager, indexerManager);
      this.reportConfigGenerator = reportConfigGenerator;
      this.reportScheduleConfigGenerator = reportScheduleConfigGenerator;
      this.reportScheduleManager = reportScheduleManager;
      this.reportMailer = reportMailer;
      this.connectionFactory = connectionFactory;
      this.reportGenerator = reportGenerator;
      this.reportTemplateManager = reportTemplateManager;
      this.savedReportManager = savedReportManager;
      this.authorizationManager = authorizationManager;
      this.initialization = initialization;
      this.recentReportManager = recentReportManager;
      this.appUserManager = appUserManager;
      this.superBarSelect2Provider = superBarSelect2Provider;
      this.sharingSelect2Provider = sharingSelect2Provider;
   }
   
   // Lists report properties from one source chosen by "type", sorts them by name ignoring case,
   // and times each phase under the "loadReports" profiler context so one log line summarises the
   // request.
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Response getAllReportProperties(@Context HttpServletRequest req,
                                          @DefaultValue(REPORT_TYPE_ALL_SAVED_REPORTS) @QueryParam("type") String type) {
      // Called on entry, before authorization, as in the other handlers that read or run reports.
      initialization.possiblePluginEnabledEvent();
      log.debug("REST get report properties: all " + type);
      // Starts a fresh "loadReports" context; every startSection below has a matching endSection,
      // and the outer "all" section is closed in finally so it is ended on error paths as well.
      Profiler.resetContext("loadReports");
      Profiler.startSection("loadReports", "all");
      // Declared outside the try so the finally block can report how many reports were loaded; it
      // stays null if authorization fails before any fetch.
      List<? extends BasicReportProperties> results = null;
      try {
         authorizationManager.verifyReportUserAuthorization();
         Profiler.startSection("loadReports", "fetch from SRM");
         // type cannot be null here because @DefaultValue supplies "all" when the parameter is
         // missing; an empty "type=" still arrives as an empty string and falls to the last
         // branch.
         if (type.equals(REPORT_TYPE_REPORT_TEMPLATES)) {
            results = reportTemplateManager.getReportProperties();
         } else if (type.equals(REPORT_TYPE_ALL_SAVED_REPORTS)) {
            results = savedReportManager.getAllFullReportProperties();
         } else if (type.equals(REPORT_TYPE_CURRENT_USER_SAVED_REPORTS)) {
            results = savedReportManager.getCurrentUserReportProperties();
         } else if (type.equals(REPORT_TYPE_OTHER_USERS_SAVED_REPORTS)) {
            results = savedReportManager.getOtherUsersReportProperties();
         } else if (type.equals(REPORT_TYPE_GADGET_REPORTS)) {
            results = savedReportManager.getAllGadgetReportProperties();
         } else {
            // Any other value, for example "mine", reaches AppUtil.invalidArgument with the
            // offending value in the message.
            AppUtil.invalidArgument("Unknown report type: " + type);
         }
         Profiler.endSection("loadReports", "fetch from SRM");
         
         Profiler.startSection("loadReports", "sort");
         // Sorts the fetched list in place, so "alpha", "Beta", "gamma" come out in that order
         // regardless of letter case.
         Collections.sort(results, ReportProperties.caseInsensitiveComparator);
         Profiler.endSection("loadReports", "sort");
         
         Profiler.startSection("loadReports", "build RPL");
         // The transport is built from the already sorted list, so clients receive the sorted
         // order.
         ReportPropertiesListTransport reportPropertiesList = new ReportPropertiesListTransport(results);
         Profiler.endSection("loadReports", "build RPL");
         
         Profiler.startSection("loadReports", "build response");
         Response resp = buildResponse(reportPropertiesList);
         Profiler.endSection("loadReports", "build response");
         return resp;
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      } finally {
         // Runs on success and failure alike; an anonymous request has no remote user, which is
         // logged as an empty string.
         String user = req.getRemoteUser();
         if (user == null) {
            user = "";
         }
         // With no results, for example after a permission failure with type "all", the message
         // reads "Reports load time (type=all, size=0, user=)".
         Integer numRows = (results != null ? results.size() : 0);
         String logMessage = "Reports load time (type=" + type + ", size=" + numRows + ", user=" + user + ")";
         Profiler.endSection("loadReports", "all");
         // Passes the collected section timings together with the summary message to the profiler;
         // the false argument is passed unchanged.
         Profiler.dumpProfile("loadReports", logMessage, false);
      }
   }
   
   // Returns the properties of a single report, checking report templates before saved reports
   // with the same id.
   @GET
   @Path("/{id}")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getReportProperties(@Context HttpServletRequest req,
                                       @PathParam("id") String id) {
      initialization.possiblePluginEnabledEvent();
      log.debug("REST get report properties: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         // Templates are consulted first, so an id known to both managers resolves to the
         // template; only a null result falls through to the saved reports.
         ReportProperties props = reportTemplateManager.getReportProperties(id);
         if (props == null) {
            // A saved-report lookup that finds nothing surfaces as SavedReportNotFoundException,
            // which the catch below turns into a not-found response.
            props = savedReportManager.getReportProperties(id);
         }
         ReportPropertiesTransport transport =
            new ReportPropertiesTransport(props);
         return buildResponse(transport);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Returns the configuration options a client needs to edit a report's properties; "context"
   // defaults to "edit" and is passed to the generator unchanged.
   @GET
   @Path("/{id}/edit")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getEditableReportProperties(@Context HttpServletRequest req,
                                               @PathParam("id") String id,
                                               @DefaultValue("edit") @QueryParam("context") String context) {
      log.debug("REST get editable report properties: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         List options = reportConfigGenerator.buildEditableReportPropertiesConfigOptions(id, context);
         ConfigOptionsTransport transport = new ConfigOptionsTransport(options, id);
         return buildResponse(transport);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Applies edited properties from a list of config selections: name, description and sharing are
   // written together, and the favorite flag is written separately.
   @PUT
   @Path("/{id}/edit")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response setEditableReportProperties(@PathParam("id") String id,
                                               ConfigSelectionsTransport options) {
      log.debug("REST set editable report properties: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         // All values are pulled from the same selection list by the static ReportConfigGenerator
         // helpers, each returning null when its selection is absent.
         List values = options.getConfigSelections();
         String name = ReportConfigGenerator.getSelectedReportName(values);
         String desc = ReportConfigGenerator.getSelectedReportDescription(values);
         ReportSharing sharing = ReportConfigGenerator.getSelectedReportSharing(values);
         
         // Properties are only written when at least one of the three was supplied, so a request
         // that only toggles the favorite flag leaves them untouched.
         if (name != null || desc != null || sharing != null) {
            savedReportManager.setReportProperties(id, name, desc, sharing);
         }
         // The favorite flag is written on every call, even when the three properties above were
         // all absent.
         savedReportManager.setIsFavoriteReport(id, ReportConfigGenerator.getSelectedReportIsFavorite(values));
         return buildResponse(true);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Reading the owner-change options needs only report-user authorization, whereas setReportOwner
   // demands administrator authorization.
   @GET
   @Path("/{id}/owner")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getReportOwner(@Context HttpServletRequest req,
                                  @PathParam("id") String id) {
      log.debug("REST get owner: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         List options = reportConfigGenerator.buildReportOwnerChangeConfigOptions(id);
         ConfigOptionsTransport transport = new ConfigOptionsTransport(options, id);
         return buildResponse(transport);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Changes a report's owner from config selections; administrator authorization is required.
   @PUT
   @Path("/{id}/owner")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response setReportOwner(@PathParam("id") String id,
                                  ConfigSelectionsTransport options) {
      log.debug("REST set owner: " + id);
      try {
         authorizationManager.verifyReportAdministratorAuthorization();
         // A null owner, meaning no owner selection was sent, leaves the report unchanged, yet the
         // response is still true.
         String newOwner = ReportConfigGenerator.getSelectedReportOwner(options.getConfigSelections());
         if (newOwner != null) {
            savedReportManager.setReportOwner(id, newOwner);
         }
         return buildResponse(true);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Builds the schedule editing options for a report; missing or invalid reports and schedules
   // all produce a not-found response rather than a server error.
   @GET
   @Path("/{id}/schedule")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getReportSchedule(@Context HttpServletRequest req,
                                     @PathParam("id") String id) {
      log.debug("REST get report schedule: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         List options =
            reportScheduleConfigGenerator.buildReportScheduleConfigOptions(id);
         ConfigOptionsTransport transport = new ConfigOptionsTransport(options, id);
         return buildResponse(transport);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (InvalidSavedReportException isre) {
         return buildNotFoundErrorResponse(isre);
      } catch (ReportScheduleNotFoundException srnfe) {
         return buildNotFoundErrorResponse(srnfe);
      } catch (InvalidReportScheduleException isre) {
         return buildNotFoundErrorResponse(isre);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Parses the submitted selections into a ReportSchedule and stores it; parsing precedes saving
   // so an invalid selection set is rejected before anything is written.
   @PUT
   @Path("/{id}/schedule")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response setReportSchedule(@PathParam("id") String id,
                                     ConfigSelectionsTransport options) {
      log.debug("REST set report schedule: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         List configSelections = options.getConfigSelections();
         ReportSchedule schedule =
            reportScheduleConfigGenerator.parseConfigSelections(id, configSelections);
         reportScheduleManager.saveSchedule(schedule);
         return buildResponse(true);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (ReportScheduleNotFoundException srnfe) {
         // Both schedule exception types from parsing or saving map to not-found, matching
         // getReportSchedule.
         return buildNotFoundErrorResponse(srnfe);
      } catch (InvalidReportScheduleException isre) {
         return buildNotFoundErrorResponse(isre);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Deletes the calling user's schedule for the report; scheduleAdmin performs the same deletion
   // for a named user.
   @DELETE
   @Path("/{id}/schedule")
   public Response deleteReportSchedule(@PathParam("id") String id) {
      log.debug("REST delete report schedule: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         // The schedule is resolved per user, so only the current user's schedule for this report
         // is targeted.
         reportScheduleManager.deleteSchedule(id, appUserManager.getCurrentUser());
         return buildResponse(true);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (ReportScheduleNotFoundException srnfe) {
         return buildNotFoundErrorResponse(srnfe);
      } catch (InvalidReportScheduleException isre) {
         return buildNotFoundErrorResponse(isre);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Sends a saved report by mail on behalf of the current user; the body of the response is
   // whatever the mailer returns.
   @PUT
   @Path("/{id}/send")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response sendReport(@PathParam("id") String id) {
      log.debug("REST send report: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         // The saved report manager and generator are handed to the mailer so it can load and
         // render the report itself.
         return buildResponse(reportMailer.sendReport(id,
            appUserManager.getCurrentUser(),
            savedReportManager,
            reportGenerator,
            false));
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (InvalidSavedReportException isre) {
         return buildNotFoundErrorResponse(isre);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Deletes a saved report and returns the manager's result as the body; unknown ids produce a
   // not-found response.
   @DELETE
   @Path("/{id}")
   public Response deleteReport(@PathParam("id") String id) {
      log.debug("REST delete report: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         return buildResponse(savedReportManager.deleteReport(id));
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Returns the full configuration of a report for the editor and records it as a recent report
   // of the current user.
   @GET
   @Path("/{id}/config")
   @Produces(MediaType.APPLICATION_JSON)
   public Response loadReport(@Context HttpServletRequest req, @PathParam("id") String id) {
      PooledConnection pooledConnection = null;
      log.debug("REST get report config: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         // The connection is only borrowed after authorization succeeds, so a forbidden request
         // never takes one from the pool.
         pooledConnection = connectionFactory.getDefaultConnection();
         // Recorded before the configuration is built, so the report is listed as recent even when
         // building fails afterwards.
         recentReportManager.addRecentReportForCurrentUser(id);
         return buildResponse(reportConfigGenerator.getReportConfigOptions(pooledConnection, id, req.getContextPath(), req.getSession()));
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (InvalidSavedReportException isre) {
         // An invalid saved report is answered with an internal-server-error response here, not
         // with not-found.
         return buildInternalServerErrorResponse(isre);
      } catch (InvalidQueryTemplateException iqte) {
        return buildNotFoundErrorResponse(iqte);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         log.error("Could not obtain report configuration", e);
         // The generic failure is logged with its stack trace and answered with a bare
         // server-error response that carries no message.
         return Response.serverError().build();
      } finally {
         // Runs on every path; pooledConnection is still null when authorization failed before it
         // was obtained.
         AppUtil.optionallyCloseConnectionEatExceptions(pooledConnection);
      }
   }
   
   // Administrator-only owner change driven by the "newOwner" query parameter; @WebSudoRequired
   // adds a websudo requirement on top of the administrator check.
   @GET
   @Path("/{id}/admin")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @WebSudoRequired
   public Response reportAdmin(@PathParam("id") String id,
                               @QueryParam("newOwner") String newOwner) {
      log.debug("REST schedule admin: " + id + "; newOwner=" + newOwner);
      try {
         authorizationManager.verifyReportAdministratorAuthorization();
         // Without newOwner nothing changes and the body is false, so the boolean tells the caller
         // whether an owner change was attempted.
         if (newOwner != null) {
            savedReportManager.setReportOwner(id, newOwner);
            return buildResponse(true);
         } else {
            return buildResponse(false);
         }
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Administrator-only removal of another user's schedule for a report, named by
   // "deleteScheduleForUsername".
   @GET
   @Path("/{id}/schedule/admin")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @WebSudoRequired
   public Response scheduleAdmin(@PathParam("id") String id,
                                 @QueryParam("deleteScheduleForUsername") String deleteScheduleForUsername) {
      log.debug("REST schedule admin: " + id + "; deleteScheduleForUsername=" + deleteScheduleForUsername);
      try {
         authorizationManager.verifyReportAdministratorAuthorization();
         if (deleteScheduleForUsername != null) {
            // The username is resolved to an AppUser first because deleteSchedule takes a user
            // rather than a name.
            AppUser user = appUserManager.getUserByUserName(deleteScheduleForUsername);
            reportScheduleManager.deleteSchedule(id, user);
            return buildResponse(true);
         } else {
            return buildResponse(false);
         }
      } catch (PermissionException pe) {
         // Only permission failures get their own branch here, so a missing schedule or unknown
         // user ends in the internal-server-error response.
         return buildForbiddenErrorResponse(pe);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
   
   // Paged server-side search for the superbar picker of a report; page and offset are primitive
   // ints, so JAX-RS supplies 0 when either is absent.
   @GET
   @Path("/{id}/config/superbar")
   @Produces(MediaType.APPLICATION_JSON)
   public Response loadSuperbarOptions(@Context HttpServletRequest req,
                                       @PathParam("id") String id,
                                       @QueryParam("searchTerm") String searchTerm,
                                       @QueryParam("page") int pageNum,
                                       @QueryParam("offset") int offset) {
      PooledConnection pooledConnection = null;
      try {
         authorizationManager.verifyReportUserAuthorization();
         // The report id is wrapped in a ConfigKey, which is the context type the superbar
         // provider accepts.
         ConfigKey context = new ConfigKey(id);
         return buildResponse(superBarSelect2Provider.fetchServerSideOptions(context, searchTerm, pageNum, offset));
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (Exception e) {
         log.error("Could not obtain superbar configuration", e);
         return Response.serverError().build();
      }
   }
   
  // Paged server-side search for the sharing picker, built like loadSuperbarOptions but with the
  // id wrapped in a StringClientContext.
  @GET
  @Path("/{id}/config/sharing")
  @Produces(MediaType.APPLICATION_JSON)
  public Response loadSharingOptions(@Context HttpServletRequest req,
                                    @PathParam("id") String id,
                                    @QueryParam("searchTerm") String searchTerm,
                                    @QueryParam("page") int pageNum,
                                    @QueryParam("offset") int offset) {
     try {
        authorizationManager.verifyReportUserAuthorization();
        StringClientContext context = new StringClientContext(id);
        return buildResponse(sharingSelect2Provider.fetchServerSideOptions(context, searchTerm, pageNum, offset));
     } catch (PermissionException pe) {
        return buildForbiddenErrorResponse(pe);
     } catch (Exception e) {
        log.error("Could not obtain sharing configuration", e);
        return Response.serverError().build();
     }
  }
   
   // Creates a new saved report; a null id tells createOrUpdateReport and the saved report manager
   // that no report exists yet.
   @POST
   @Path("/config")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response createReport(@Context HttpServletRequest req, SaveReportRequestTransport reportRequest) {
      log.debug("REST create new report");
      return createOrUpdateReport(req, null, reportRequest);
   }
   
   // Replaces the saved report with the given id through the same path used for creation.
   @PUT
   @Path("/{id}/config")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response saveReport(@Context HttpServletRequest req,
                              @PathParam("id") String id,
                              SaveReportRequestTransport reportRequest) {
      log.debug("REST replace report: " + id);
      return createOrUpdateReport(req, id, reportRequest);
   }
   
   // Shared save logic: extracts properties from the property selections, saves them together with
   // the report configuration, then updates favorite and recent state for the resulting id.
   private Response createOrUpdateReport(@Context HttpServletRequest req,
                                         String id,
                                         SaveReportRequestTransport reportRequest) {
      try {
         authorizationManager.verifyReportUserAuthorization();
         
         // Properties and report configuration arrive as two separate selection lists; only the
         // first is read by the static extraction helpers.
         List selections = reportRequest.getReportPropertiesSelections();
         String name = ReportConfigGenerator.getSelectedReportName(selections);
         String desc = ReportConfigGenerator.getSelectedReportDescription(selections);
         ReportSharing sharing = ReportConfigGenerator.getSelectedReportSharing(selections);
         Boolean isFav = ReportConfigGenerator.getSelectedReportIsFavorite(selections);
         String reportKey = ReportConfigGenerator.getSelectedReportKey(selections);
         
         // id is replaced by the value saveReport returns, so on creation the newly assigned id is
         // used by every following step and returned to the client.
         id = savedReportManager.saveReport(id,
            name,
            desc,
            sharing,
            reportRequest.getReportConfigOptionsSelections(),
            reportKey);
         // Must follow the save, because on creation the id only exists once saveReport has
         // returned it.
         savedReportManager.setIsFavoriteReport(id, isFav);
         recentReportManager.addRecentReportForCurrentUser(id);
         // The client receives the id wrapped in a ReportIdTransport, which it needs to address a
         // newly created report afterwards.
         return buildResponse(new ReportIdTransport(id));
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (InvalidSavedReportException isre) {
         return buildInternalServerErrorResponse(isre);
      } catch (Exception e) {
         return buildInternalServerErrorResponse(e);
      }
   }
  
   // Runs a report interactively as HTML with drilldown enabled and both chart and table,
   // returning the data set; report-level problems come back inside a normal data-set response
   // instead of an error status.
   @POST
   @Path("/{id}/run")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response runReport(@Context HttpServletRequest req,
                             @PathParam("id") String id,
                             RunReportRequestTransport runReportRequestTransport) {
      initialization.possiblePluginEnabledEvent();
      PooledConnection pooledConnection = null;
      
      log.debug("REST run report: " + id);
      try {
         authorizationManager.verifyReportUserAuthorization();
         pooledConnection = connectionFactory.getDefaultConnection();
         // As in loadReport, the report is marked recent before generation, so a run that fails is
         // still recorded.
         recentReportManager.addRecentReportForCurrentUser(id);
         // Selections, session UUID, saved report id, pixel ratio and vector rendering come from
         // the request body, while format, drilldown and what to show are fixed here; the
         // remaining literal arguments are passed unchanged.
         ReportDataSetTransport dataSet =
            reportGenerator.generateReport(pooledConnection,
               id,
               runReportRequestTransport.getConfigSelections(),
               runReportRequestTransport.getSessionUuid(),
               runReportRequestTransport.getSavedReportId(),
               req.getContextPath(),
               req.getSession(),
               ReportFormat.HTML,
               true,
               DrilldownSupport.ENABLED,
               ReportGeneratorShow.BOTH,
               runReportRequestTransport.getDevicePixelRatio(),
               0, 0,
               true,
               false,
               runReportRequestTransport.getRenderAsVector(),
               null).getDataSetTransport();
         return buildResponse(dataSet);
      } catch (SQLException sqle) {
         log.error("Could not obtain database connection: " + sqle);
         return buildInternalServerErrorResponse(sqle);
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildNotFoundErrorResponse(sqnfe);
      } catch (InvalidSavedReportException isre) {
         return buildInternalServerErrorResponse(isre);
      } catch (SyntheticDatabaseTableException sdte) {
         // Each error message of the synthetic table is wrapped as an ApplicationMessage and
         // returned in a data set, so the client shows them like report output; two messages give
         // a list of two.
         List<ApplicationMessage> errors = new ArrayList<ApplicationMessage>();
         for (String error : sdte.getErrorMessages()) {
            errors.add(new ApplicationMessage(error));
         }
         return buildResponse(new ReportDataSetTransport(errors));
      } catch (UserVisibleInputFormatException uvife) {
         // The exception's message is shown to the user as-is inside an otherwise empty data set.
         return buildResponse(new ReportDataSetTransport(new ApplicationMessage(uvife.getMessage())));
      } catch (GroovyScriptException gse) {
         log.error("Encountered Groovy script error while running report", gse);
         // The annotated message from the script failure is sent to the client, while the full
         // exception goes to the log.
         return buildGroovyErrorResponse(gse.getAnnotatedErrorMessage());
      } catch (CustomizerUserVisibleException cuve) {
         // The exception message and optional body are treated as i18n keys and translated; a null
         // body stays null rather than being looked up.
         return buildGroovyUserVisibleErrorResponse(new ApplicationMessage(getI18nResolver().getText(cuve.getMessage()),
            cuve.getBody() != null ? getI18nResolver().getText(cuve.getBody()) : null));
      } catch (CustomizerException ce) {
         log.error("Found customizer exception while running report", ce);
         return buildGroovyErrorResponse(ce.getMessage());
      } catch (Exception e) {
         log.error("Error running report", e);
         // Unexpected failures use the internal-application error response, not the
         // internal-server one used by the other handlers.
         return buildInternalApplicationErrorResponse(e);
      } finally {
         // Returns the connection on every path, including the error-as-data branches above.
         AppUtil.optionallyCloseConnectionEatExceptions(pooledConnection);
      }
   }
   
   // Renders a saved report for a gadget or wallboard; the endpoint itself admits anonymous
   // requests, but gadget authorization is still verified, and every error is answered with status
   // OK.
   @GET
   @AnonymousAllowed
   @Path("/{id}/run/saved")
   public Response runSavedReport(@Context HttpServletRequest req,
                                  @PathParam("id") String id,
                                  @QueryParam("queryResultSet") String queryResultSet,
                                  @DefaultValue("400") @QueryParam("width") String widthParam,
                                  @DefaultValue("252") @QueryParam("height") String heightParam,
                                  @DefaultValue("1.0") @QueryParam("devicePixelRatio") String devicePixelRatioParam,
                                  @DefaultValue("false") @QueryParam("renderAsVector") String renderAsVectorParam,
                                  @DefaultValue("dashboard") @QueryParam("view") String view,
                                  @DefaultValue("chart") @QueryParam("show") String show,
                                  @QueryParam("sessionUuid") String sessionUuid) {
      initialization.possiblePluginEnabledEvent();
      PooledConnection pooledConnection = null;

      log.debug("REST render gadget report " + id + " with session " + sessionUuid + " and QRS " + queryResultSet);
      try {
         authorizationManager.verifyGadgetUserAuthorization();

         // Evaluated before any rendering because the generator needs to know whether the gadget
         // is served to an external client.
         boolean externalSession = testIfExternalGadgetSession(req);

         // The index state is checked before a connection is borrowed, so this early return needs
         // no cleanup.
         if (getIndexerManager().getIndexerExternalState() == IndexerManager.ExternalState.NO_INDEX) {
            // without an index there is no report to render for the gadget
            return buildResponse(false);
         }

         pooledConnection = connectionFactory.getDefaultConnection();
         // Only the exact value "wallboard" fills the parent; the default "dashboard" and any
         // other value do not.
         boolean fillParent = view.equals("wallboard");
         // Only the exact lowercase "true" enables vector output; "TRUE" or "yes" yield false.
         boolean renderAsVector = "true".equals(renderAsVectorParam);

         // Each numeric parameter falls back independently when unparseable: devicePixelRatio
         // "abc" becomes 1.0 while width and height keep their parsed values.
         double pixelRatio;
         try {
            pixelRatio = Double.parseDouble(devicePixelRatioParam);
         } catch (NumberFormatException e) {
            pixelRatio = 1.0;
         }
         
         // The @DefaultValue of 400 applies only when "width" is absent; a present but unparseable
         // value such as "wide" gives 710 instead.
         int width;
         try {
            width = Integer.parseInt(widthParam);
         } catch (NumberFormatException e) {
            width = 710;
         }
   
         // Likewise an absent "height" gives 252, while an unparseable one gives 450.
         int height;
         try {
            height = Integer.parseInt(heightParam);
         } catch (NumberFormatException e) {
            height = 450;
         }
         
         // "both" and "table" are matched exactly; the default "chart" and any unrecognised value
         // select CHART.
         ReportGeneratorShow reportShow;
         if (show.equals("both")) {
            reportShow = ReportGeneratorShow.BOTH;
         } else if (show.equals("table")) {
            reportShow = ReportGeneratorShow.TABLE;
         } else {
            reportShow = ReportGeneratorShow.CHART;
         }
         
         // try to re-use the query result set first
         ReportDataSetTransport dataSet = null;
         if (queryResultSet != null) {
            try {
               // Reuses an earlier query result set so the gadget can be redrawn, for example at a
               // new size, without rerunning the query.
               dataSet = reportGenerator.generateReportForGadgetFromQueryResultSet(queryResultSet,
                  pooledConnection,
                  req.getSession(),
                  sessionUuid,
                  req.getContextPath(),
                  pixelRatio, width, height,
                  fillParent,
                  reportShow,
                  externalSession,
                  renderAsVector);
            } catch (QueryResultSetNotFoundException qrsnfe) {
               // A missing result set is not an error: dataSet is reset so the regeneration branch
               // below runs.
               dataSet = null;
               log.debug("The QRS " + queryResultSet + " was not found, so regenerating the gadget report");
            }
         }
         
         // no usable QRS, so regenerate the report
         if (dataSet == null) {
            // Reached when no queryResultSet was given or it was not found; the report is then
            // generated from its saved definition by id.
            dataSet = reportGenerator.generateReportForGadget(pooledConnection,
               id,
               req.getContextPath(),
               req.getSession(),
               sessionUuid,
               pixelRatio, width, height,
               fillParent,
               reportShow,
               true,
               externalSession,
               renderAsVector).getDataSetTransport();
         }
         
         return buildResponse(dataSet);
      } catch (SQLException sqle) {
         log.error("Could not obtain database connection: " + sqle);
         // Errors are returned with status OK through buildErrorResponse, so the gadget receives
         // them as a normal response body.
         return buildErrorResponse(Response.Status.OK, sqle);
      } catch (PermissionException pe) {
         return buildErrorResponse(Response.Status.OK, pe);
      } catch (SavedReportNotFoundException sqnfe) {
         return buildErrorResponse(Response.Status.OK, sqnfe);
      } catch (InvalidSavedReportException isre) {
         return buildErrorResponse(Response.Status.OK, isre);
      } catch (InvalidQueryTemplateException iqte) {
         return buildErrorResponse(Response.Status.OK, iqte);
      } catch (InvalidReportRequestException irre) {
         return buildErrorResponse(Response.Status.OK, irre);
      } catch (SyntheticDatabaseTableException sdte) {
         // Same error-as-data handling as runReport, so the gadget shows the synthetic table
         // messages as report output.
         List<ApplicationMessage> errors = new ArrayList<ApplicationMessage>();
         for (String error : sdte.getErrorMessages()) {
            errors.add(new ApplicationMessage(error));
         }
         return buildResponse(new ReportDataSetTransport(errors));
      } catch (UserVisibleInputFormatException uvife) {
         return buildResponse(new ReportDataSetTransport(new ApplicationMessage(uvife.getMessage())));
      } catch (Exception e) {
         log.error("Error running saved report", e);
         return buildErrorResponse(Response.Status.OK, e);
      } finally {
         AppUtil.optionallyCloseConnectionEatExceptions(pooledConnection);
      }
   }
   
   // Cancels the report running under the given session UUID within the caller's HTTP session and
   // returns whether the generator reported a cancellation.
   @POST
   @Path("/cancel")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response cancelReport(@Context HttpServletRequest httpRequest,
                                CancelReportRequestTransport cancelRequest) {
      log.debug("REST cancel running report for session " + cancelRequest.getSessionUuid());
      try {
         authorizationManager.verifyGadgetUserAuthorization();
         // The HTTP session is passed along with the UUID so the generator resolves the run within
         // the caller's own session.
         return buildResponse((boolean) reportGenerator.cancelRunningReport(httpRequest.getSession(),
            cancelRequest.getSessionUuid()));
      } catch (PermissionException pe) {
         return buildForbiddenErrorResponse(pe);
      } catch (Exception e) {
         return buildInternalApplicationErrorResponse(e);
      }
   }
   
   // GET variant taking the UUID as a query parameter; it delegates to the POST handler, so gadget
   // authorization still applies despite @AnonymousAllowed.
   @GET
   @Path("/cancel")
   @Consumes(MediaType.APPLICATION_JSON)
   @AnonymousAllowed
   public Response cancelReport(@Context HttpServletRequest req,
                                @QueryParam("sessionUuid") String sessionUuid) {
      return cancelReport(req, new CancelReportRequestTransport(sessionUuid));
   }

   // Decides whether a gadget request comes from an external client by inspecting request headers
   // only.
   private boolean testIfExternalGadgetSession(HttpServletRequest req) {
      boolean externalSession = false;
      // an OAuth authorization header or a trusted-app id header marks an external gadget session
      Enumeration<String> authHeaders = req.getHeaders("authorization");
      // Every Authorization header is examined because a request may carry several; the loop stops
      // at the first one starting with "OAuth".
      while (authHeaders.hasMoreElements()) {
         String header = authHeaders.nextElement();
         // The prefix match is case-sensitive, so "OAuth realm=..." counts while "Basic ..." or
         // "oauth ..." does not.
         if (header.startsWith("OAuth")) {
            externalSession = true;
            break;
         }
      }

      // The presence of the trusted-app id header alone sets the flag; its value is never read.
      if (req.getHeaders("x-seraph-trusted-app-id").hasMoreElements()) {
         externalSession = true;
      }

      return externalSession;
   }
}
