/*
 * Runs REST calls inside the same process by passing stub servlet request and response objects
 * straight to the REST servlet filter of a supported OSGi bundle. Filter service references are
 * collected from the bundle context twice: once when Spring injects the context, and again when
 * Jira reports it has started, so services registered after injection are also picked up. The map
 * of references is the shared state that every callback reads. Registration with the event
 * publisher happens after properties are set and is undone on destroy.
 */
package com.syverix.dataplane.rest.callback;

import com.syverix.dataplane.NoOpFilterChain;
import com.syverix.dataplane.RequestDescriptor;
import com.syverix.dataplane.StubHttpServletRequest;
import com.syverix.dataplane.StubHttpServletResponse;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.extension.JiraStartedEvent;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.servlet.descriptors.ServletFilterModuleDescriptor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Component;

@Component
public class RestCallbackManager implements DisposableBean, InitializingBean, BundleContextAware {
	private static final Logger logger = LoggerFactory.getLogger(RestCallbackManager.class);
	private ApplicationProperties applicationProperties;
	private EventPublisher eventPublisher;

	/**
	 * Read once in the constructor and passed into every stub request.
	 */
	private String contextPath;
	private BundleContext bundleContext;
	/**
	 * Bundle symbolic names whose REST filters may be called; the set is fixed at construction.
	 */
	private Set<String> supportedBundleNames;
	/**
	 * Maps a supported bundle symbolic name to its REST filter descriptor service reference.
	 * populateServiceReferences rebuilds it, and a later reference with the same name replaces an
	 * earlier one.
	 */
	private Map<String, ServiceReference<?>> serviceReferences;


	public RestCallbackManager(
			@ComponentImport ApplicationProperties applicationProperties,
			@ComponentImport ServletContextFactory servletContextFactory,
			@ComponentImport EventPublisher eventPublisher) {
		Objects.requireNonNull(applicationProperties);
		Objects.requireNonNull(servletContextFactory);
		this.applicationProperties = applicationProperties;
		this.eventPublisher = Objects.requireNonNull(eventPublisher);

		ServletContext servletContext = servletContextFactory.getServletContext();
		this.contextPath = servletContext.getContextPath();

		this.supportedBundleNames = new HashSet<>();
		// Only REST filters from the gadgets plugin are supported
		this.supportedBundleNames.add("com.atlassian.jira.gadgets-plugin");

		this.serviceReferences = new HashMap<>();
	}


	@Override
	public void afterPropertiesSet() {
		// This registration is what lets onJiraStartedEvent be delivered; destroy must undo it.
		this.eventPublisher.register(this);
	}

	@Override
	public void destroy() {
		this.eventPublisher.unregister(this);
	}


	@EventListener
	public void onJiraStartedEvent(JiraStartedEvent jiraStartedEvent) {
		logger.debug("Got JiraStartedEvent");
		populateServiceReferences();
	}

	@Autowired
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		populateServiceReferences();
	}

	/**
	 * Fetches every service registered under the REST filter descriptor class name, with no filter
	 * expression. It keeps only those whose owning bundle's Bundle-SymbolicName header is in
	 * supportedBundleNames.
	 */
	private void populateServiceReferences() {
		if (bundleContext == null) {
			logger.warn("Cannot populate service references because the bundleContext is not yet set");
			return;
		}
		try {
			ServiceReference<?>[] serviceReferences = bundleContext.getAllServiceReferences(
					"com.atlassian.plugins.rest.module.RestServletFilterModuleDescriptor", null);
			// A null result means no matching services were found, and the existing map is left as
			// it was.
			if (serviceReferences != null) {
				// Clearing first drops stale references before the current ones are re-added.
				this.serviceReferences.clear();
				for (ServiceReference<?> serviceReference : serviceReferences) {
					String symbolicName = (String) serviceReference.getBundle().getHeaders().get("Bundle-SymbolicName");
					if (supportedBundleNames.contains(symbolicName)) {
						this.serviceReferences.put(symbolicName, serviceReference);
					}
				}
			}
			// Logs the number kept against the number found. For example, with five REST filters
			// of which one belongs to a supported bundle, it logs 1 out of 5.
			logger.debug("Found {} supported service references out of {}",
					this.serviceReferences.size(), serviceReferences != null ? serviceReferences.length : 0);
		}
		catch (InvalidSyntaxException e) {
			// On this failure the map keeps its previous contents.
			logger.error("Could not fetch service references", e);
		}
	}

	/**
	 * Resolves a bundle symbolic name to the Filter of its REST descriptor service. It returns
	 * null if the name has no stored reference, or if the service object is not a
	 * ServletFilterModuleDescriptor; instanceof is also false when the service object is null.
	 */
	private Filter lookupFilter(String bundle) {
		ServiceReference<?> serviceReference = serviceReferences.get(bundle);
		if (serviceReference == null) {
			return null;
		}
		Object filterObj = bundleContext.getService(serviceReference);
		if (!(filterObj instanceof ServletFilterModuleDescriptor)) {
			return null;
		}
		return ((ServletFilterModuleDescriptor) filterObj).getModule();
	}

	/**
	 * Perform a REST callback through the REST servlet filter of a supported bundle
	 *
	 * @param callbackRequest Details of the REST callback request
	 *
	 * @return The JSON response, or null if no filter was found or the response status was not 200.
	 */
	public JSONObject performRestCallback(RequestDescriptor callbackRequest) {
		// The report key serves as the bundle symbolic name, so it must match an entry of
		// supportedBundleNames or the method returns null at once.
		Filter restFilter = lookupFilter(callbackRequest.getReportKey());
		if (restFilter == null) {
			return null;
		}


		// The request is built from the application base URL, the servlet context path, the report
		// title and the descriptor's parameters. The no-op chain means nothing runs after the REST
		// filter.
		StubHttpServletRequest request = new StubHttpServletRequest(applicationProperties.getBaseUrl(),
				contextPath, callbackRequest.getReportTitle(), callbackRequest.getParameters());
		StubHttpServletResponse response = new StubHttpServletResponse();
		NoOpFilterChain chain = new NoOpFilterChain();
		// Every throwable is caught and logged, so callers only ever see a null result. The
		// NullPointerException case is logged at debug level only.
		try {
			restFilter.doFilter(request, response, chain);
		}
		catch (IOException e) {
			logger.error("Could not perform callback due to REST servlet filter I/O exception", e);
		}
		catch (ServletException e) {
			logger.error("Could not perform callback due to REST servlet internal error", e);
		}
		catch (NullPointerException e) {
			// May happen if the REST servlet has not been started yet
			logger.debug("Could not perform callback due to internal NPE; has REST servlet been started yet?", e);
		}
		catch (Throwable e) {
			logger.error("Could not perform callback due to internal error", e);
		}

		// The status is still checked after an exception. If the filter never set one, it is null
		// and null is returned; any status other than 200, such as 404, also returns null.
		Integer status = response.getStatus();
		if (status == null || status != HttpServletResponse.SC_OK) {
			logger.debug("REST callback to {} returned {}; response skipped.", callbackRequest.getReportTitle(), status);
			return null;
		}

		return response.getJsonResponse();
	}
}
