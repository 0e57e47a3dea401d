/*
 * Base class for REST resources that keeps the shared services passed to its constructor and
 * builds every JAX-RS response around a ResponseTransport. Each builder ends in one of three
 * methods, and all three run the indexer-warning step before building, so every reply carries the
 * current indexer warning. Builders without a status argument answer HTTP 200 even for errors and
 * rely on the success flag in the body. The status overloads set FORBIDDEN, NOT_FOUND,
 * UNAUTHORIZED or INTERNAL_SERVER_ERROR explicitly.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.MessageProvider;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.rest.transport.ResponseTransport;
import com.syverix.dataplane.util.ApplicationMessage;
import com.atlassian.sal.api.message.I18nResolver;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestResource {
	private static final Logger log = LoggerFactory.getLogger(RestResource.class);

	private I18nResolver i18nResolver;
	private ConfigManager configManager;
	private IndexerManager indexerManager;
	private CachedValuesConfigManager cachedValuesConfigManager;

	// injected by REST container, but if not present it is null
	@Context
	HttpServletRequest httpServletRequest;

	public RestResource(I18nResolver i18nResolver, ConfigManager configManager,
		CachedValuesConfigManager cachedValuesConfigManager, IndexerManager indexerManager) {
		this.i18nResolver = i18nResolver;
		this.configManager = configManager;
		this.cachedValuesConfigManager = cachedValuesConfigManager;
		this.indexerManager = indexerManager;
	}

	protected I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	protected ConfigManager getConfigManager() {
		return configManager;
	}

	public CachedValuesConfigManager getCachedValuesConfigManager() {
		return cachedValuesConfigManager;
	}

	protected IndexerManager getIndexerManager() {
		return indexerManager;
	}

	/**
	 * Changes the caller's transport in place by adding the warning before wrapping it in a 200
	 * response.
	 */
	protected Response buildResponse(ResponseTransport response) {
		applyIndexerWarningToResponse(response);
		return Response.ok(response).build();
	}

	protected Response buildResponse(boolean success, ApplicationMessage message) {
		ResponseTransport tempResponse = new ResponseTransport(success, message);
		applyIndexerWarningToResponse(tempResponse);
		return Response.ok(tempResponse).build();
	}

	protected Response buildResponse(boolean success) {
		// Passes a null message, so the body carries only the success flag plus any indexer
		// warning.
		return buildResponse(success, null);
	}

	/**
	 * Still HTTP 200; only the success flag in the body marks the failure.
	 */
	protected Response buildErrorResponse(ApplicationMessage message) {
		return buildResponse(false, message);
	}

	protected Response buildErrorResponse(Exception e) {
		// Uses only getMessage, which can be null, whereas the status overload below falls back to
		// toString.
		return buildErrorResponse(new ApplicationMessage(e.getMessage()));
	}

	protected Response buildErrorResponse(Response.Status status, ApplicationMessage message) {
		ResponseTransport tempResponse = new ResponseTransport(false, message);
		applyIndexerWarningToResponse(tempResponse);
		return Response.status(status).entity(tempResponse).build();
	}

	protected Response buildErrorResponse(Response.Status status, Exception e) {
		String message = e.getMessage();
		ApplicationMessage appMessage;
		// An exception that supplies its own ApplicationMessage wins even when it also has a plain
		// message.
		if (e instanceof MessageProvider) {
			appMessage = ((MessageProvider) e).getApplicationMessage();
		} else if (message == null) {
			appMessage = new ApplicationMessage(e.toString());
		} else {
			// The simple class name becomes the title; for example, IllegalStateException("bad")
			// gives title "IllegalStateException" and text "bad".
			appMessage = new ApplicationMessage(e.getClass().getSimpleName(), message);
		}
		return buildErrorResponse(status, appMessage);
	}

	protected Response buildGroovyErrorResponse(String message) {
		// The localized script-error text is the title and the given message is the detail, sent
		// with HTTP 200.
		return buildErrorResponse(new ApplicationMessage(
			i18nResolver.getText("com.syverix.dataplane.error.internalScriptError"), message));
	}

	protected Response buildGroovyUserVisibleErrorResponse(ApplicationMessage message) {
		return buildErrorResponse(message);
	}

	protected Response buildFeatureNotEnabledResponse() {
		// A null detail leaves only the localized feature-not-enabled title.
		return buildFeatureNotEnabledResponse(null);
	}

	protected Response buildFeatureNotEnabledResponse(String message) {
		return buildErrorResponse(new ApplicationMessage(
			i18nResolver.getText("com.syverix.dataplane.error.featureNotEnabled"), message));
	}

	private ApplicationMessage createApplicationMessageFromExceptionWithTitle(Exception e, String title) {
		String message = e.getMessage();
		if (message == null) {
			message = e.toString();
		} else {
			// Class.toString adds a "class " prefix and the full name, so SQLException("timeout")
			// becomes "class java.sql.SQLException: timeout"; a null message instead gives
			// Throwable.toString, which is just the class name.
			message = e.getClass().toString() + ": " + message;
		}

		return new ApplicationMessage(title, message);
	}

	/**
	 * Returns HTTP 200 and logs nothing, unlike buildInternalServerErrorResponse, which logs the
	 * exception and returns 500.
	 */
	protected Response buildInternalApplicationErrorResponse(Exception e) {
		return buildErrorResponse(createApplicationMessageFromExceptionWithTitle(e,
			i18nResolver.getText("com.syverix.dataplane.error.internalApplicationError")));
	}

	protected Response buildForbiddenErrorResponse(Exception e) {
		return buildErrorResponse(Response.Status.FORBIDDEN, e);
	}

	protected Response buildNotFoundErrorResponse(Exception e) {
		return buildErrorResponse(Response.Status.NOT_FOUND, e);
	}

	protected Response buildInternalServerErrorResponse(Exception e) {
		log.error("Encountered internal server error", e);

		return buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, createApplicationMessageFromExceptionWithTitle(e,
			i18nResolver.getText("com.syverix.dataplane.rest.internalServerError")));
	}

	/**
	 * Prepends the indexer's current warning, if there is one, to the
	 * response's messages.
	 */
	protected void applyIndexerWarningToResponse(ResponseTransport response) {
		// When the field was not injected, such as outside a request, an empty context path is
		// passed instead.
		String contextPath = (httpServletRequest != null) ? httpServletRequest.getContextPath() : "";
		ApplicationMessage warning = indexerManager.getIndexerWarning(contextPath);
		if (warning != null) {
			response.prependMessage(warning);
		}
	}
}
