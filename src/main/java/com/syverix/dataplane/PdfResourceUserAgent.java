/*
 * Resolves URIs requested during PDF rendering into local input streams. After stripping the base
 * URL it tries, in order: plugin resources the locator matches, export-file attachments, generated
 * chart files, JIRA chart files, a skip for status icons, and finally static resources of the
 * builtInReportsCommonPdf module. Plugin resources are buffered fully in memory. Any URI left
 * unresolved gets an empty stream rather than null, so rendering continues without that resource.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartDownloadManager;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.jira.util.PathTraversalException;
import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;

/**
 *
 * An extension of the iText user agent which performs additional work to resolve linked resources
 *
 */
public class PdfResourceUserAgent extends ITextUserAgent {

    private static final Logger log = LoggerFactory.getLogger(PdfResourceUserAgent.class);

    /**
     * This empty parameter map is shared by every resource lookup; nothing here writes to it.
     */
    private static final Map<String, String> downloadParams = new HashMap<String, String>();

    private String baseUrl;

    private PluginResourceLocator resourceLocator;
    private ChartDownloadManager chartDownloadManager;
    private WebResourceUrlProvider webResourceUrlProvider;
    private AppUtil appUtil;

    private String contextPath;

    public PdfResourceUserAgent(SharedContext context, ITextOutputDevice outputDevice, String baseUrl,
            PluginResourceLocator resourceLocator, ChartDownloadManager chartDownloadManager,
            WebResourceUrlProvider webResourceUrlProvider, AppUtil appUtil, ServletContextFactory servletContextFactory) {
        super(outputDevice);

        setSharedContext(context);

        this.baseUrl = baseUrl;
        this.resourceLocator = resourceLocator;
        this.chartDownloadManager = chartDownloadManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.appUtil = appUtil;

        // The context path is read once here and reused for each request context opened in
        // openPluginResource.
        this.contextPath = servletContextFactory.getServletContext().getContextPath();
    }

    private boolean isExternalUri(String uri) {
        String compUri = uri.toLowerCase();
        return  (!compUri.startsWith("http://") && !compUri.startsWith("file://"));
    }

    private InputStream openPluginResource(String uri) {
        DownloadableResource resource = null;

        try {
            // A lookup failure is logged and leaves resource null, which leads to the empty stream
            // at the end.
            resource = resourceLocator.getDownloadableResource(uri, downloadParams);
        } catch (Exception e) {
            log.error("getDownloadableResource failed with " + e.toString() + " for '" + uri + "'", e);
        }

        if (resource != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            boolean opened = false;
            // A request context is opened only when isAffectedByARDP3369() is true. endRequest
            // runs in finally only if beginRequest reported that it opened one.
            if (appUtil.isAffectedByARDP3369()) {
                opened = RequestContextHelper.beginRequest(contextPath);
            }

            try {
                // The whole resource is copied into memory before finally ends any request
                // context, and those bytes are what the caller reads.
                resource.streamResource(output);

                return new ByteArrayInputStream(output.toByteArray());
            } catch (DownloadException e) {
                log.error("Got exception processing PDF resource", e);
            } finally {
                if (opened) {
                    RequestContextHelper.endRequest();
                }
            }
        } else {
            log.error("Could not get requested resource for PDF export: {}", uri);
        }

        return new ByteArrayInputStream(new byte[0]);
    }

    /* Resolves plugin resources, export files and charts to local streams; anything unresolved yields an empty stream */
    @Override
    protected InputStream resolveAndOpenStream(String uri) {
        // A null URI is the only case that returns null; every other path returns a stream,
        // possibly empty.
        if (uri == null) {
            return null;
        }

        // For example, baseUrl followed by "/download/x" becomes "/download/x" before matching.
        if (uri.startsWith(baseUrl)) {
            uri = uri.substring(baseUrl.length());
        }

        // If this is a resource or other local file, process it further
        if (resourceLocator.matches(uri)) {
            return openPluginResource(uri);
        } else {
            String chartFilename;
            String filePath;
            FileInputStream fileStream;
            // First see if the file is in our own attachment folder somewhere, 
            // for inline images in our PDF templates
            if ((filePath = appUtil.getExportFileResourceAbsolutePath(uri)) != null) {
                // These branches are else-if alternatives. If the export path resolves but the
                // file is missing, no later branch is tried and the result is the empty stream.
                if ((fileStream = openFileStream(filePath)) != null) {
                    return fileStream;
                }
            } else if ((chartFilename = chartDownloadManager.getChartFilenameFromPath(uri)) != null) {
                try {
                    // getVerifiedFileForChart may throw PathTraversalException. That and IO errors
                    // are logged and end in an empty stream.
                    File chartFile = chartDownloadManager.getVerifiedFileForChart(chartFilename);
                    if (chartFile.exists()) {
                        return new FileInputStream(chartFile);
                    } else {
                        log.error("Could not find chart file for PDF export: {}", chartFilename);
                    }
                } catch (PathTraversalException e) {
                    log.error("Got path traversal when trying to find chart for PDF export", e);
                } catch (IOException ioex) {
                    log.error("Got IO exception traversal when trying to find chart for PDF export", ioex);
                }
            }
            // Now search for files in the JIRA data directory. Note that this is different from our folder
            else if ((filePath = appUtil.getJiraChartResourceAbsolutePath(uri)) != null) {
                if ((fileStream = openFileStream(filePath)) != null) {
                    return fileStream;
                }
            } else if (uri.startsWith("/images/icons/statuses/")) {
                // Status icons are skipped without logging
            } else {
                // If it's not (already) in our own directory, look for it in our plugin resources
                if (isExternalUri(uri)) {
                    // A leading file separator is removed before the path becomes a static
                    // resource URL of the builtInReportsCommonPdf module.
                    if (uri.startsWith(FileConstants.fileSeparator)) {
                        uri = uri.substring(FileConstants.fileSeparator.length());
                    }
                    uri = webResourceUrlProvider.getStaticPluginResourceUrl("com.syverix.dataplane:builtInReportsCommonPdf", uri,
                        appUtil.getRelativeUrlModeForPossibleBackgroundThread());

                    return openPluginResource(uri);
                } else {
                    log.error("Could not find requested resource for PDF export: {}", uri);
                }
            }
        }

        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Returns null rather than an empty stream when the file is absent or cannot be opened. The
     * caller then falls through to its own empty stream.
     */
    private FileInputStream openFileStream(String absolutePath) {
        try {
            File f = new File(absolutePath);
            if (f.exists()) {
                return new FileInputStream(f);
            } else {
                log.debug("Could not find file for PDF export: {}", absolutePath);
            }
        } catch (IOException e) {
            log.error("Got IO exception when trying to find file for PDF export", e);
        }

        return null;
    }
}
