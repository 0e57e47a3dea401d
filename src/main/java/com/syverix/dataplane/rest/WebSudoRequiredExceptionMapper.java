/*
 * Turns the WebSudo exception into a fixed, localized error body; nothing from the exception
 * itself reaches the reply, so every such failure looks the same.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.rest.transport.ResponseTransport;
import com.syverix.dataplane.util.ApplicationMessage;
import com.atlassian.plugins.rest.common.sal.websudo.WebSudoRequiredException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps any WebSudoRequiredException into an UNAUTHORIZED response carrying a
 * standard ResponseTransport that is flagged as a WebSudo error.
 */
@Provider
public final class WebSudoRequiredExceptionMapper implements ExceptionMapper<WebSudoRequiredException> {
	private I18nResolver i18nResolver;

	public WebSudoRequiredExceptionMapper(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}

	@Override
	public Response toResponse(WebSudoRequiredException exception) {
		// The body holds exactly one message, and unlike RestResource's builders no indexer
		// warning is added here.
		ResponseTransport responseTransport = new ResponseTransport(false, Arrays.asList(new ApplicationMessage(
			i18nResolver.getText("com.syverix.dataplane.rest.webSudoError"))), true);
		return Response.status(Response.Status.UNAUTHORIZED).entity(responseTransport).build();
	}
}
