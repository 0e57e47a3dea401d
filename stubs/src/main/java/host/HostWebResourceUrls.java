// Stand-in for the host (Jira): the URLs of the plug-ins' static resources.
package host;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;

import java.net.URI;

/**
 * Builds the URL at which the host serves a resource of a plug-in's web-resource module:
 * {@code <base URL>/download/resources/<plug-in key>:<module key>/<resource name>}, absolute or
 * relative to the host (the base URL's path).
 */
public class HostWebResourceUrls implements WebResourceUrlProvider {
    private final ApplicationProperties applicationProperties;

    public HostWebResourceUrls(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    static void register(HostServices services) {
        services.provide(WebResourceUrlProvider.class,
                new HostWebResourceUrls((ApplicationProperties) services.getProvided().get(ApplicationProperties.class)));
    }

    @Override
    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
        String baseUrl = applicationProperties.getBaseUrl();
        String base = urlMode == UrlMode.ABSOLUTE ? baseUrl : URI.create(baseUrl).getPath();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/download/resources/" + moduleCompleteKey + "/"
                + resourceName;
    }
}
