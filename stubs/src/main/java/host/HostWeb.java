// Stand-in for the host (Jira): the host's web application on Jetty.
package host;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Jira's web application: a Jetty server on localhost and the servlet context that the
 * plug-in's servlets, filters, REST resources and actions are served in.
 */
public class HostWeb {
    private final Server server;
    private final ServletContextHandler handler;

    public HostWeb(HostSettings settings) {
        server = new Server(settings.getPort());
        handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        server.setHandler(handler);
    }

    public ServletContext getServletContext() {
        return handler.getServletContext();
    }
}
