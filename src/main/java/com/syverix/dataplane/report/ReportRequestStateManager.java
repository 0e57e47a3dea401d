package com.syverix.dataplane.report;

import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.database.ArsenaleDbType;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A component that stores the current "state" of each report request that's currently running.
 */
@Component
public class ReportRequestStateManager implements Shutdownable {
	
	private static final Logger logger = LoggerFactory.getLogger(ReportRequestStateManager.class);
	
	/**
	 * This map associates request ID keys with the RequestState for each active report request.
	 */
	private Map<String,ReportRequestState> requestStates;
	
	public ReportRequestStateManager() {
		// Keys and values must be non-null, since ConcurrentHashMap rejects null. Request threads
		// add and remove entries while cancel-all iterates the map.
		requestStates = new ConcurrentHashMap<String, ReportRequestState>();
	}
	
	/**
	 * Returns the current request state for the given HttpSession and 
	 * session ID, or null if one couldn't be found.
	 * @param session Servlet session to search for the RRS
	 * @param sessionUuid Key used to build the session attribute name to search for the RRS
	 * @return Request state being tracked for the specified session, or null if 
	 * one cannot be found
	 */
	public ReportRequestState fetchReportRequestStateFromSession(HttpSession session, String sessionUuid) {
		ReportRequestState rrs = null;
		if (session != null) {
			try {
				// Try to locate the request state from the given session
				Object attribute = session.getAttribute(sessionAttributeKey(sessionUuid));
				// An attribute of any other type stored under this name is ignored, and the caller
				// gets null as if nothing were stored.
				if (attribute != null && attribute instanceof ReportRequestState) {
					rrs = (ReportRequestState) attribute;
				}
			} catch (IllegalStateException e) {
				// The servlet API throws this when the session has already been invalidated. In
				// that case no state is returned.
				logger.debug("Could not get report request state from session", e);
			} catch (Exception e) {
				// Any other failure is treated as no state being present
			}
		}
		return rrs;
	}
	
	/**
	 * Returns the report request state that's being tracked for the 
	 * specified session ID.  Also binds it to the current session.
	 * @param session User session to bind the generated or retrieved RRS to
	 * @param isExternalGadgetSession Whether the request comes from an external gadget session
	 * @param sessionUuid Key that uniquely identifies the report request being made
	 * @return Either a newly created request, or the one currently being tracked for
	 * the given session ID
	 */
	public ReportRequestState fetchOrCreateReportRequestStateFromSession(final HttpSession session, boolean isExternalGadgetSession, final String sessionUuid) {
		// Try to lookup the existing request state for "this" request
		ReportRequestState rrs = fetchReportRequestStateFromSession(session, sessionUuid);
		// A state can only be found when the session is non-null, so the session.getId() call
		// below never sees a null session.
		if (rrs != null) {
			// Re-bind the RRS under the new session if the session has changed
			if (!rrs.getSession().getId().equals(session.getId())) {
				logger.debug("Updating session for RRS from {} to {}", rrs.getSession().getId(), session.getId());
				rrs.setSession(session);
			}
			return rrs;
		}
		
		// Create a new request state, and bind it to the session
		rrs = new ReportRequestState(this, session, isExternalGadgetSession, sessionUuid, true);
		// The new state is registered even when the session is null. In that case it is only
		// tracked for cancel-all, not stored in a session.
		bindRequestState(rrs);
		
		return rrs;
	}
	
	/**
	 * Returns either a fresh request state, or an existing one associated
	 * with the report request details, and binds this object to the session,
	 * or cancels running queries as appropriate.
	 */
	public ReportRequestState fetchOrCreateRequestStateAndCancelOldQueries(final HttpSession session, String sessionUuid, boolean isExternalGadgetSession, PooledConnection conn) {
		// If necessary, cancel any active queries
		if (conn.getDbType() != ArsenaleDbType.MSSQL) {
			// Lookup the request state for the current report request
			ReportRequestState rrs = fetchReportRequestStateFromSession(session, sessionUuid);
			// Cancellation is skipped for MSSQL connections. For other databases, statements of
			// the earlier request under the same key are cancelled before the state is returned
			// again.
			if (rrs != null) {
				// There is at least one previous request in progress, so cancel them all
				rrs.cancelStatements();
			}
		}
		
		// This repeats the lookup, so a state whose statements were just cancelled is reused and
		// rebound, not replaced.
		return fetchOrCreateReportRequestStateFromSession(session, isExternalGadgetSession, sessionUuid);
	}
	
	/**
	 * Registers the given report request state and binds it to its session.
	 */
	public void bindRequestState(ReportRequestState rrs) {
		// The state is registered before any session binding, so it stays reachable by cancel-all
		// even when binding is skipped or fails. A state with the same key replaces the earlier
		// one.
		requestStates.put(rrs.getRequestKey(), rrs);
		if (rrs.getSession() != null && !rrs.isBackground()) {
			try {
				logger.debug("Binding to session {}: {}", rrs.getSession().getId(), rrs);
				rrs.getSession().setAttribute(sessionAttributeKey(rrs.getRequestKey()), rrs);
			} catch (IllegalStateException e) {
				logger.debug("Could not bind report request state to session", e);
			}
		}
	}
	
	/**
	 * Unbinds the given report request state from its session and unregisters it.
	 */
	public void unbindRequestState(ReportRequestState rrs) {
		// These are the same conditions as in bindRequestState, so only an attribute that binding
		// could have set is removed.
		if (rrs.getSession() != null && !rrs.isBackground()) { 
			try {
				logger.debug("Unbinding from session {}: {}", rrs.getSession().getId(), rrs);
				rrs.getSession().removeAttribute(sessionAttributeKey(rrs.getRequestKey()));
			} catch (IllegalStateException e) {
				// Session already invalidated
			}
		}
		// The map entry is removed even when the session was already invalidated.
		requestStates.remove(rrs.getRequestKey());
	}
	
	/**
	 * Causes all currently pending report calculations to immediately cancel.
	 */
	public void requestCancelOfAllPendingReports() {
		logger.debug("Canceling all active report requests");
		// Iterating a snapshot means states bound or unbound during cancellation don't change
		// which ones are cancelled.
		for (ReportRequestState rrs : new ArrayList<ReportRequestState>(requestStates.values())) {
			logger.debug("Canceling report request for " + rrs);
			// The cancelled flag is set before the statements are cancelled.
			rrs.setCancelled(Boolean.valueOf(true));
			rrs.cancelStatements();
		}
	}
	
	@Override
	public void shutdown() {
		logger.debug("Shutting down ReportRequestStateManager");
		requestCancelOfAllPendingReports();
	}
	
	private static String sessionAttributeKey(String objectKey) {
		// The prefix keeps these names apart from other session attributes, e.g. key "abc" gives
		// "com.syverix.dataplane.abc".
		return "com.syverix.dataplane." + objectKey;
	}

}
