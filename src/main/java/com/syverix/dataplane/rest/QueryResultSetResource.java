/*
 * Two anonymous-allowed GET endpoints report whether a query result set, or its drilldown, can be
 * used, keyed by the UUID in the path. Each endpoint first calls the initialization hook, then
 * checks the caller's authorization, then stops early with a plain failed response when the
 * indexer reports no index. Otherwise it asks the result-set manager or the report generators and
 * wraps the outcome in a status transport. All responses are built through the base class, so the
 * indexer warning is added to each one.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.result.QueryResultSetManager;
import com.syverix.dataplane.query.result.QueryResultSetNotFoundException;
import com.syverix.dataplane.report.BackgroundReportGeneratorManager;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.rest.transport.QueryResultStatusTransport;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.Initialization;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/queryResultSet")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class QueryResultSetResource extends RestResource {
	private static final Logger log = LoggerFactory.getLogger(QueryResultSetResource.class);

	// Injected collaborators, set once in the constructor and never reassigned.
	private Initialization initialization;
	private AuthorizationManager authorizationManager;
	private ReportGenerator reportGenerator;
	private QueryResultSetManager queryResultSetManager;
	private ArsenaleConnectionFactory connectionFactory;
	private BackgroundReportGeneratorManager backgroundReportGeneratorManager;

	public QueryResultSetResource(@ComponentImport I18nResolver i18nResolver, ConfigManager configManager,
		CachedValuesConfigManager cachedValuesConfigManager, IndexerManager indexerManager,
		Initialization initialization, AuthorizationManager authorizationManager, ReportGenerator reportGenerator,
		QueryResultSetManager queryResultSetManager, ArsenaleConnectionFactory connectionFactory,
		BackgroundReportGeneratorManager backgroundReportGeneratorManager) {
		// The shared services go to the base class, which owns the response builders and the
		// indexer lookup.
		super(i18nResolver, configManager, cachedValuesConfigManager, indexerManager);
		this.initialization = initialization;
		this.authorizationManager = authorizationManager;
		this.reportGenerator = reportGenerator;
		this.queryResultSetManager = queryResultSetManager;
		this.connectionFactory = connectionFactory;
		this.backgroundReportGeneratorManager = backgroundReportGeneratorManager;
	}

	@GET
	@AnonymousAllowed
	@Path("/{uuid}")
	public Response getStatus(@Context HttpServletRequest req, @PathParam("uuid") String uuid) {
		Boolean success = false;

		// Both endpoints call this before logging or authorization, so it runs even for callers
		// who are then rejected.
		initialization.possiblePluginEnabledEvent();

		if (log.isDebugEnabled()) {
			log.debug("REST fetch status for QRS " + uuid);
		}

		try {
			// The same user object is checked here and later passed to the result-set lookup, so
			// the lookup runs as the user who was authorized.
			AppUser currentUser = authorizationManager.getCurrentUser();
			authorizationManager.verifyReportUserAuthorization(currentUser);

			// With no index there is nothing to look up, so the reply is a bare failed transport
			// rather than a status transport.
			if (getIndexerManager().getIndexerExternalState() == IndexerManager.ExternalState.NO_INDEX) {
				return buildResponse(false);
			}

			PooledConnection connection = null;
			try {
				connection = connectionFactory.getDefaultConnection();
				// Only whether this call throws matters; its return value is ignored, so success
				// means the result set was found and accepted for this user.
				queryResultSetManager.getQueryResultSet(uuid, currentUser, connection, true, false);
				success = true;
			} catch (InvalidReportObjectException | QueryResultSetNotFoundException | InvalidReportRequestException e) {
				// Do nothing, leave success as false
			} catch (SQLException e) {
				log.error("Error obtaining SQL connection", e);
			} finally {
				// Runs on every path, including the SQL failure and the expected exceptions, so
				// the pooled connection is handed back even when the lookup fails.
				AppUtil.optionallyCloseConnectionEatExceptions(connection);
			}
			// Both flags get the same value: a found result set reads as available and ready, and
			// anything else reads as neither.
			return buildResponse(new QueryResultStatusTransport(success, success));
		} catch (PermissionException e) {
			// A permission failure still returns HTTP 200 with an error body, unlike the drilldown
			// endpoint, which answers 401.
			return buildErrorResponse(Response.Status.OK, e);
		}
	}

	@GET
	@AnonymousAllowed
	@Path("/{uuid}/drilldown")
	public Response getDrilldownStatus(@Context HttpServletRequest req, @PathParam("uuid") String uuid) {
		initialization.possiblePluginEnabledEvent();

		if (log.isDebugEnabled()) {
			log.debug("REST fetch drilldown status for QRS " + uuid);
		}

		try {
			authorizationManager.verifyGadgetUserAuthorization();

			if (getIndexerManager().getIndexerExternalState() == IndexerManager.ExternalState.NO_INDEX) {
				return buildResponse(false);
			}

			// Whatever this call does with the session, its result only counts as in progress;
			// readiness comes from the next line.
			Boolean isBeingGenerated = backgroundReportGeneratorManager.isDrilldownBeingGeneratedOrStartItNow(uuid,
				req.getSession());
			Boolean isReady = reportGenerator.isDrilldownReady(uuid);

			// If the QRS is supposedly ready then double-check to
			// be sure and reset if the QRS
			// isn't ready
			if (isReady) {
				try {
					// Validation runs as the current user and only when the generator claims the
					// drilldown is ready.
					queryResultSetManager.validateQueryResultSet(uuid, authorizationManager.getCurrentUser(), true,
						false);
				} catch (Exception e) {
					// Any validation failure clears both flags, so a stale ready answer becomes
					// (false, false) rather than a report of work in progress.
					isBeingGenerated = isReady = false;
				}
			}
			// First flag is ready or in progress, second is ready only; for example, generating
			// but not ready gives (true, false) and validated ready gives (true, true).
			return buildResponse(new QueryResultStatusTransport(isReady || isBeingGenerated, isReady));
		} catch (PermissionException e) {
			return buildErrorResponse(Response.Status.UNAUTHORIZED, e);
		}
	}
}
