// Stand-in for the host (Jira): information about the system the host runs on.
package host;

import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.servlet.ServletContextFactory;

/** The system the host runs on: its web server is the one its servlet context names. */
public class HostSystemInfoUtils implements SystemInfoUtils {
    private final ServletContextFactory servletContextFactory;

    public HostSystemInfoUtils(ServletContextFactory servletContextFactory) {
        this.servletContextFactory = servletContextFactory;
    }

    @Override
    public String getAppServer() {
        return servletContextFactory.getServletContext().getServerInfo();
    }
}
