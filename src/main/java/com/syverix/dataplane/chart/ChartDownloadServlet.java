/*
 * Serves PNG chart images named by the request's filename parameter. Each request first calls
 * possiblePluginEnabledEvent. Empty names and names without the public prefix get 404. Other names
 * are resolved through ChartDownloadManager and streamed with JFreeChart's ServletUtilities. A
 * missing file or a PathTraversalException also answers 404, and any other exception answers 500.
 */
package com.syverix.dataplane.chart;

import com.syverix.dataplane.util.Initialization;
import com.atlassian.jira.util.PathTraversalException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.servlet.ServletUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartDownloadServlet extends HttpServlet {
    private final static Logger logger = LoggerFactory.getLogger(ChartDownloadServlet.class);
    private Initialization initialization;
    private ChartDownloadManager chartDownloadManager;

    public ChartDownloadServlet(Initialization initialization, ChartDownloadManager chartDownloadManager) {
        this.initialization = initialization;
        this.chartDownloadManager = chartDownloadManager;
    }

    /**
     * Overrides service instead of doGet, so every HTTP method takes this path.
     */
    public final void service(ServletRequest req, ServletResponse resp) throws IOException {
        initialization.possiblePluginEnabledEvent();

        final HttpServletResponse response = (HttpServletResponse) resp;
        String chartFilename = req.getParameter("filename");

        if (StringUtils.isEmpty(chartFilename)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Only names with this prefix are served; any other name gets the same 404 as an unknown
        // file.
        if (chartFilename.startsWith("public-arsenale-dataplane-")) {
            try {
                File chartFile = chartDownloadManager.getVerifiedFileForChart(chartFilename);

                if (chartFile.exists()) {
                    resp.setContentType("image/png");
                    // "private" allows the browser to cache the image but not shared caches.
                    response.setHeader("Cache-Control", "private");
                    ServletUtilities.sendTempFile(chartFile, response, "image/png");
                    
                } else {
                    logger.error("Requested file does not exist: " + chartFile.getAbsolutePath());
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (PathTraversalException ex) {
                logger.error("(Security?) User tried to request file outside of temporary directory");
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (Exception e) {
                logger.error("Caught exception during chart display", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
