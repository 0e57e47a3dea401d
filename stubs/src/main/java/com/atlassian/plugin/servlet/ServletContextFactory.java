// Stand-in for the host's API (Jira): the source of the host's servlet context.
package com.atlassian.plugin.servlet;

import javax.servlet.ServletContext;

public interface ServletContextFactory {
    ServletContext getServletContext();
}
