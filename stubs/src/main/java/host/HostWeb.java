// Stand-in for the host (Jira): the host's web application on Jetty.
package host;

import java.net.InetSocketAddress;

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
    private final int port;

    public HostWeb(HostSettings settings) {
        port = settings.getPort();
        server = new Server(new InetSocketAddress("localhost", settings.getPort()));
        handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        server.setHandler(handler);
    }

    public ServletContext getServletContext() {
        return handler.getServletContext();
    }

    /** The web application's handler, where the plug-in's web modules are added before the start. */
    public ServletContextHandler getHandler() {
        return handler;
    }

    /** The HTTP port on localhost. */
    public int getPort() {
        return port;
    }

    /** Starts serving HTTP on the configured port. */
    public void start() throws Exception {
        server.start();
    }

    /** Stops serving; destroys the servlets and filters. */
    public void stop() throws Exception {
        server.stop();
    }
}
