// Stand-in for the host (Jira): the URLs of the plug-ins' static resources.
package host;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

/**
 * The plug-in's static resources: builds the URL at which the host serves a resource of a
 * plug-in's web-resource module, {@code <base URL>/download/resources/<plug-in key>:<module key>/<resource name>}
 * (absolute, or relative to the host: the base URL's path), serves those URLs, and finds the
 * resource of such a URL for the plug-in's own readers ({@link Locator}). The
 * resources are the {@code <resource type="download">} entries of the descriptor's
 * {@code web-resource} modules, read from the class path at their location.
 */
public class HostWebResourceUrls implements WebResourceUrlProvider {
    static final String PATH = "/download/resources/";
    private final ApplicationProperties applicationProperties;
    /** The class-path location of each resource, by "plug-in key:module key/resource name". */
    private final Map<String, String> locations = new LinkedHashMap<>();

    public HostWebResourceUrls(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        Element descriptor = PluginModules.readDescriptor();
        for (Element module : PluginModules.children(descriptor, "web-resource")) {
            for (Element resource : PluginModules.children(module, "resource")) {
                if ("download".equals(resource.getAttribute("type"))) {
                    locations.put(descriptor.getAttribute("key") + ":" + module.getAttribute("key") + "/" + resource.getAttribute("name"),
                            resource.getAttribute("location"));
                }
            }
        }
    }

    static void register(HostServices services, HostWeb web) {
        HostWebResourceUrls urls = new HostWebResourceUrls(
                (ApplicationProperties) services.getProvided().get(ApplicationProperties.class));
        services.provide(WebResourceUrlProvider.class, urls);
        services.provide(PluginResourceLocator.class, urls.new Locator());
        web.getHandler().addServlet(new ServletHolder(urls.new Download()), PATH + "*");
    }

    @Override
    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
        String baseUrl = applicationProperties.getBaseUrl();
        String base = urlMode == UrlMode.ABSOLUTE ? baseUrl : URI.create(baseUrl).getPath();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + PATH + moduleCompleteKey + "/"
                + resourceName;
    }

    /** Finds the resource of a plug-in resource URL. */
    private final class Locator implements PluginResourceLocator {
        /** Whether the URL (absolute, or a path) is one of a plug-in resource. */
        @Override
        public boolean matches(String url) {
            return url != null && url.contains(PATH);
        }

        /** The resource of the URL; null when the URL names none. */
        @Override
        public DownloadableResource getDownloadableResource(String url, Map<String, String> queryParams) {
            String location = matches(url) ? location(url) : null;
            if (location == null) {
                return null;
            }
            return out -> {
                try (InputStream in = HostWebResourceUrls.class.getClassLoader().getResourceAsStream(location)) {
                    if (in == null) {
                        throw new DownloadException("The resource " + url + " is missing at " + location);
                    }
                    in.transferTo(out);
                } catch (IOException e) {
                    throw new DownloadException(e);
                }
            };
        }
    }

    /** The class-path location of the resource a URL or path names ("...{@value #PATH}key/name?query"), or null. */
    private String location(String url) {
        String resource = url.substring(url.indexOf(PATH) + PATH.length()).split("[?#]", 2)[0];
        return locations.get(resource);
    }

    /** Serves {@code /download/resources/<complete module key>/<resource name>}. */
    private final class Download extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String location = location(request.getRequestURI());
            try (InputStream in = location == null ? null : HostWebResourceUrls.class.getClassLoader().getResourceAsStream(location)) {
                if (in == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No resource " + request.getRequestURI());
                    return;
                }
                String type = location.endsWith(".css") ? "text/css" : URLConnection.guessContentTypeFromName(location);
                response.setContentType(type != null ? type : "application/octet-stream");
                in.transferTo(response.getOutputStream());
            }
        }
    }
}
