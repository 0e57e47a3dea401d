/*
 * Renders an XHTML string to PDF with the Flying Saucer ITextRenderer and writes the result to a
 * caller-supplied stream. writePdfFile can first save the source HTML to a temp file, then parses
 * it into a DOM. It installs a user-agent callback that resolves resources against the base URI
 * through the injected plugin, chart and URL services. When a chart registry is given, it adds
 * chart replacement to the replaced-element factory chain before laying out and writing the PDF.
 * Any failure is rethrown as ReportRenderException.
 */
package com.syverix.dataplane.util.pdf;

import com.syverix.dataplane.ChartRegistry;
import com.syverix.dataplane.ChartReplacedElementFactory;
import com.syverix.dataplane.PdfResourceUserAgent;
import com.syverix.dataplane.ReplacedElementFactoryChain;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.chart.ChartDownloadManager;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.TempFileManager;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.pdf.ITextRenderer;

@Component
public class PdfHelper {
    private static final Logger log = LoggerFactory.getLogger(PdfHelper.class);

    /**
     * Math.round of 25.0f is 25, which is passed to the renderer as its dots-per-pixel argument.
     */
    private static final int dotsPerPixel = Math.round(25.0f);

    private PluginResourceLocator  pluginResourceLocator;
    private ChartDownloadManager chartDownloadManager;
    private TempFileManager tempFileManager;
    private WebResourceUrlProvider webResourceUrlProvider;
    private AppUtil appUtil;
    private ConfigManager configManager;
    private ServletContextFactory servletContextFactory;

    @Autowired
    public PdfHelper(@ComponentImport PluginResourceLocator pluginResourceLocator,
                     ChartDownloadManager chartDownloadManager,
                     TempFileManager tempFileManager,
                     @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                     AppUtil appUtil,
                     ConfigManager configManager,
                     @ComponentImport ServletContextFactory servletContextFactory) {
        // Each dependency is checked at construction, so a missing one fails here with
        // NullPointerException rather than later during rendering.
        this.pluginResourceLocator = Objects.requireNonNull(pluginResourceLocator);
        this.chartDownloadManager = Objects.requireNonNull(chartDownloadManager);
        this.tempFileManager = Objects.requireNonNull(tempFileManager);
        this.webResourceUrlProvider = Objects.requireNonNull(webResourceUrlProvider);
        this.appUtil = Objects.requireNonNull(appUtil);
        this.configManager = Objects.requireNonNull(configManager);
        this.servletContextFactory = Objects.requireNonNull(servletContextFactory);
    }

    public void writePdfFile(String reportHtml,
                             String baseUri,
                             ChartRegistry chartRenderingMap,
                             OutputStream os) throws ReportRenderException {
        try {
            // When saving of source HTML is enabled, the exact input is written as UTF-8 to a new
            // temp file with an .html suffix; the file's location is neither returned nor logged
            // here.
            if (this.configManager.isExportPdfSaveSourceHtmlEnabled()) {
                File temp = tempFileManager.createTempFileUsingSuffix(".html");
                FileOutputStream fos = new FileOutputStream(temp);
                fos.write(reportHtml.getBytes("UTF8"));
                fos.close();
            }

            // A default DocumentBuilderFactory is used, so the input must be well-formed XML;
            // input that is not makes parse throw, and the error surfaces as
            // ReportRenderException.
            DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Prepare input stream
            ByteArrayInputStream is = new ByteArrayInputStream(reportHtml.getBytes("UTF8"));

            Document htmlDoc = db.parse(is);
            // parse has fully consumed the byte stream by this point, so the stream is closed
            // right after it.
            AppUtil.optionallyCloseInputStreamEatExceptions(is);

            // The first argument is the renderer's dots-per-point value and the second is the
            // dots-per-pixel constant.
            ITextRenderer renderer = new ITextRenderer(33.333332f, dotsPerPixel);
            UserAgentCallback uac = new PdfResourceUserAgent(
                    renderer.getSharedContext(),
                    renderer.getOutputDevice(),
                    baseUri,
                    this.pluginResourceLocator,
                    this.chartDownloadManager,
                    this.webResourceUrlProvider,
                    this.appUtil,
                    this.servletContextFactory);
            // The callback is installed on the shared context before setDocument, so resources
            // referenced by the document are fetched through it during loading and layout.
            renderer.getSharedContext().setUserAgentCallback(uac);

            if (chartRenderingMap != null) {
                // Chain the chart factory together with the default Flying Saucer ReplacedElementFactory.
                ReplacedElementFactoryChain replacedElementFactoryChain = new ReplacedElementFactoryChain();
                // The renderer's existing factory is added first so that it stays in the chain,
                // and the chart factory is added after it.
                replacedElementFactoryChain.addFactory(renderer.getSharedContext().getReplacedElementFactory());
                replacedElementFactoryChain.addFactory(new ChartReplacedElementFactory(chartRenderingMap));
                renderer.getSharedContext().setReplacedElementFactory(replacedElementFactoryChain);
            }

            // setDocument, layout and createPDF must run in this order, and baseUri is used to
            // resolve relative references in the document.
            renderer.setDocument(htmlDoc, baseUri);
            renderer.layout();

            // The output stream is written to but not closed here, so closing it remains the
            // caller's job.
            renderer.createPDF(os);
            log.debug("Done writing PDF output");
        }
        catch (Exception ex) {
            // Every exception, checked or unchecked, is wrapped together with its cause, so
            // callers only need to handle ReportRenderException.
            throw new ReportRenderException("Error rendering PDF file", ex);
        }
    }
}
