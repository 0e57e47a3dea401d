// Stand-in for the host (Jira): the REST modules of the plug-in, served by Jersey 1.
package host;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugins.rest.common.sal.websudo.WebSudoRequiredException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * A REST module as Jira serves it: the {@code @Path} resources and {@code @Provider}s of the
 * module's packages, built by the plug-in's Spring context with constructor injection, served by
 * Jersey 1 under {@code /rest/<path>/<version>}, with JSON as the transports' JAXB and Jackson
 * annotations say (JSON also for a client that accepts any type). A method answers anonymous
 * callers only when it is {@link AnonymousAllowed}; a {@link WebSudoRequired} resource or method
 * needs a WebSudo session ({@link HostSignIn#hasWebSudoSession}), else it raises
 * {@link WebSudoRequiredException}.
 */
final class HostRest {
    private HostRest() {
    }

    /** The resource and provider classes in the packages (and their sub-packages). */
    static Set<Class<?>> scan(List<String> packages) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String pkg : packages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                try {
                    classes.add(Class.forName(candidate.getBeanClassName(), false, HostRest.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return classes;
    }

    /** The Jersey servlet serving the classes, whose instances the factory builds. */
    static ServletHolder servlet(Set<Class<?>> classes, Function<Class<?>, Object> factory,
                                 JiraAuthenticationContext authenticationContext) {
        ResourceConfig config = new DefaultResourceConfig(classes);
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS,
                Collections.singletonList(new JsonForAnyType()));
        config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES,
                Collections.singletonList(new SecurityFilters(authenticationContext)));
        IoCComponentProviderFactory components = new IoCComponentProviderFactory() {
            @Override
            public IoCComponentProvider getComponentProvider(Class<?> c) {
                return getComponentProvider(null, c);
            }

            @Override
            public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
                if (!classes.contains(c)) {
                    return null;
                }
                return new IoCInstantiatedComponentProvider() {
                    @Override
                    public Object getInstance() {
                        return factory.apply(c);
                    }

                    @Override
                    public Object getInjectableInstance(Object o) {
                        return o;
                    }
                };
            }
        };
        return new ServletHolder(new ServletContainer(config) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void initiate(ResourceConfig rc, WebApplication wa) {
                wa.initiate(rc, components);
            }
        });
    }

    /** A client that accepts any type (or names none) gets JSON, as from Jira's REST. */
    private static final class JsonForAnyType implements ContainerRequestFilter {
        @Override
        public ContainerRequest filter(ContainerRequest request) {
            List<String> accept = request.getRequestHeaders().get(HttpHeaders.ACCEPT);
            if (accept == null || accept.stream().allMatch(type -> "*/*".equals(type.trim()))) {
                request.getRequestHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
            }
            return request;
        }
    }

    /** The sign-in and WebSudo checks of each resource method. */
    private static final class SecurityFilters implements ResourceFilterFactory {
        private final JiraAuthenticationContext authenticationContext;

        SecurityFilters(JiraAuthenticationContext authenticationContext) {
            this.authenticationContext = authenticationContext;
        }

        @Override
        public List<ResourceFilter> create(AbstractMethod method) {
            // Only an AnonymousAllowed annotation on the method itself counts in this stub, unlike
            // the Atlassian REST plug-in, which also honours it on the resource class and its
            // package; a resource allowed for anonymous callers only at class level therefore
            // answers 401 here to a caller without credentials.
            boolean anonymousAllowed = method.isAnnotationPresent(AnonymousAllowed.class);
            boolean webSudo = method.isAnnotationPresent(WebSudoRequired.class)
                    || method.getResource().isAnnotationPresent(WebSudoRequired.class);
            ContainerRequestFilter check = request -> {
                if (!anonymousAllowed && authenticationContext.getLoggedInUser() == null) {
                    throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                            .header("WWW-Authenticate", "Basic realm=\"Jira\"").type(MediaType.TEXT_PLAIN)
                            .entity("This resource needs a signed-in user").build());
                }
                HttpServletRequest servletRequest = ExecutingHttpRequest.get();
                if (webSudo && (servletRequest == null || !HostSignIn.hasWebSudoSession(servletRequest))) {
                    throw new WebSudoRequiredException("This resource needs a WebSudo session");
                }
                return request;
            };
            List<ResourceFilter> filters = new ArrayList<>();
            filters.add(new ResourceFilter() {
                @Override
                public ContainerRequestFilter getRequestFilter() {
                    return check;
                }

                @Override
                public ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
            return filters;
        }
    }
}
