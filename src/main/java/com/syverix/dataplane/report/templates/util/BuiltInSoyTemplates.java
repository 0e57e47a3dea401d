/*
 * Declares the built-in Soy option configs and report views as static final constants. Each one
 * names a web resource key, the compiled JavaScript file that holds it and the fully qualified
 * template name. HTML and gadget views are SoyTemplate instances, and PDF views are
 * ServerSideSoyTemplate instances. Each chart, two-chart and stat-chart view passes its table
 * counterpart of the same kind as the last constructor argument, and table views pass null there,
 * so the table constants are declared first. There are no methods; other code reads the fields
 * directly.
 */
package com.syverix.dataplane.report.templates.util;

import com.syverix.dataplane.SoyOptionConfig;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.ServerSideSoyTemplate;
import com.syverix.dataplane.util.SoyTemplate;

import java.util.ArrayList;
import java.util.Arrays;

public class BuiltInSoyTemplates {

    /**
     * The chart and table option configs share one resource key and script file and differ only in
     * the template name, so that one compiled script has to contain both templates.
     */
    public static final SoyOptionConfig defaultChartOptionConfig = new SoyOptionConfig(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-reportOptionConfig-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultChartReportOptionConfig"
    );

    public static final SoyOptionConfig defaultTableOptionConfig = new SoyOptionConfig(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-reportOptionConfig-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultTableReportOptionConfig"
    );

    /**
     * Table views take null as the last argument, and the chart views below pass these table
     * constants there. Java runs static initializers in textual order and rejects a simple-name
     * reference to a later static field, so each table constant has to stay above every chart
     * constant that names it.
     */
    public static final SoyTemplate tableReportView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultTableReportView",
            new String[] { "report" }, null
    );

    /**
     * Gadget views use the five-argument constructor. Besides their own gadget script, they list
     * the common HTML report script as an extra AppWebResource, and each constant builds its own
     * ArrayList holding that one entry. Their string array holds "report" and "data", where the
     * HTML table views hold only "report".
     */
    public static final SoyTemplate tableStatGadgetView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonGadget", "builtin-reports-common-gadget-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.gadget.defaultTableStatGadgetView",
            new ArrayList<AppWebResource>(Arrays.asList(new AppWebResource[]{
                    new AppWebResource("com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js")
            })), new String[] { "report", "data" }, null
    );

    public static final SoyTemplate tableStatReportView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultTableStatReportView",
            new String[] { "report" }, null
    );

    public static final SoyTemplate tableGadgetView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonGadget", "builtin-reports-common-gadget-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.gadget.defaultTableGadgetView",
            new ArrayList<AppWebResource>(Arrays.asList(new AppWebResource[]{
                    new AppWebResource("com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js")
            })), new String[] { "report", "data" }, null
    );

    /**
     * PDF views are ServerSideSoyTemplate instances with no string array. The fourth argument is
     * null for table views and names the matching PDF table view for chart views.
     */
    public static final ServerSideSoyTemplate pdfTableReportView = new ServerSideSoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.pdf.defaultTableReportView", null
    );

    public static final ServerSideSoyTemplate pdfTableStatReportView = new ServerSideSoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.pdf.defaultTableStatReportView", null
    );

    /**
     * The chart HTML view names tableReportView as its last argument, and the stat variants below
     * pair up the same way, e.g. chartStatReportView with tableStatReportView and
     * pdfChartStatReportView with pdfTableStatReportView.
     */
    public static final SoyTemplate chartReportView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultChartReportView",
            new String[] { "report", "data" }, tableReportView
    );

    public static final ServerSideSoyTemplate pdfChartReportView = new ServerSideSoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.pdf.defaultChartReportView", pdfTableReportView
    );

    public static final SoyTemplate chartGadgetView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonGadget", "builtin-reports-common-gadget-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.gadget.defaultChartGadgetView",
            new ArrayList<AppWebResource>(Arrays.asList(new AppWebResource[]{
                    new AppWebResource("com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js")
            })), new String[] { "report", "data" }, tableGadgetView
    );

    public static final SoyTemplate chartStatGadgetView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonGadget", "builtin-reports-common-gadget-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.gadget.defaultChartStatGadgetView",
            new ArrayList<AppWebResource>(Arrays.asList(new AppWebResource[]{
                    new AppWebResource("com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js")
            })), new String[] { "report", "data" }, tableStatGadgetView
    );

    public static final SoyTemplate chartStatReportView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultChartStatReportView",
            new String[] { "report", "data" }, tableStatReportView
    );

    public static final ServerSideSoyTemplate pdfChartStatReportView = new ServerSideSoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.pdf.defaultChartStatReportView", pdfTableStatReportView
    );

    /**
     * The two-chart views reuse the single-chart views' table counterparts: twoChartReportView
     * with tableReportView, pdfTwoChartReportView with pdfTableReportView, and the stat forms with
     * the stat table views.
     */
    public static final SoyTemplate twoChartReportView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultTwoChartReportView",
            new String[] { "report", "data" }, tableReportView
    );

    public static final ServerSideSoyTemplate pdfTwoChartReportView = new ServerSideSoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.pdf.defaultTwoChartReportView", pdfTableReportView
    );

    public static final SoyTemplate twoChartStatReportView = new SoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonHtml", "builtin-reports-common-html-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.html.defaultTwoChartStatReportView",
            new String[] { "report", "data" }, tableStatReportView
    );

    public static final ServerSideSoyTemplate pdfTwoChartStatReportView = new ServerSideSoyTemplate(
            "com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report-soy.js",
            "com.syverix.dataplane.builtin.reports.common.pdf.defaultTwoChartStatReportView", pdfTableStatReportView
    );

}
