/*
 * Renders a report as PDF and fills its data set with what the PDF template needs. renderContent
 * first picks the template and records the stylesheets, page size and background. This happens
 * even when there is no output stream, so a caller that passes null still gets those settings in
 * the data set. Only when a stream is given does it render the template to HTML, register the
 * default chart and hand both to the PDF helper, which writes to the stream.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ExportPdfCustomizer;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ChartReportData;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.view.DataViewKey;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.SoyTemplate;
import com.syverix.dataplane.util.dashboard.DashboardColumnSize;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PDF view of a report: its data views laid out by a server-side soy
 * template into XHTML, which is printed to PDF with the report's charts drawn
 * as vectors. Without an output stream (dashboard export) only the data the
 * template needs is set, the template, stylesheets, page size and background.
 */
public class ExcelTemplateBinding extends ReportView {

	/**
	 * The orientation used when the PDF customizer gives none.
	 */
	private static final String DEFAULT_ORIENTATION = "landscape";

	private ServerSideSoyTemplate template;

	public ExcelTemplateBinding(ServerSideSoyTemplate template, Collection<? extends DataView> views) {
		super(new ArrayList<DataView>(views));
		this.template = template;
	}

	public ServerSideSoyTemplate getTemplate() {
		return template;
	}

	@Override
	public ReportFormat getReportFormat() {
		return ReportFormat.PDF;
	}

	@Override
	protected void renderContent(OutputStream output, ReportDataSet dataSet, QueryResultSet results, String reportKey, String reportTitle, String host, ReportRenderState context) throws ReportRenderException {
		SoyTemplate selected = template;
		// When the data set has no default chart and the template has a no-chart variant, that
		// variant is used instead.
		if (dataSet.get(DataViewKey.DEFAULT_CHART.toString()) == null && template.getNoChartTemplate() != null) {
			selected = template.getNoChartTemplate();
		}
		// This is set before the null-output return, so export paths that pass no stream still
		// learn which template applies.
		dataSet.setFinalServerSideSoyTemplate(selected);

		ExportPdfCustomizer pdfCustomizer = context.getExportCustomizer().getPdfCustomizer();

		List<String> stylesheets = new ArrayList<String>();
		stylesheets.add(context.getWebResourceAbsoluteUrl("com.syverix.dataplane:commonWebResources", "common-css-common.css"));
		stylesheets.add(context.getWebResourceAbsoluteUrl("com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report.css"));
		// The two built-in stylesheets always come first. Customizer URIs are then appended in
		// their own order, and any URI already in the list is skipped.
		for (String stylesheet : pdfCustomizer.getStylesheetUris()) {
			if (!stylesheets.contains(stylesheet)) {
				stylesheets.add(stylesheet);
			}
		}
		dataSet.addReportStylesheets(stylesheets);

		// If the customizer sets no page size, the default for the current user's locale is used.
		String size = pdfCustomizer.getSize() != null ? pdfCustomizer.getSize() : AppUtil.getDefaultPageSizeForLocale(context.getCurrentUserLocale());
		String orientation = pdfCustomizer.getOrientation() != null ? pdfCustomizer.getOrientation() : DEFAULT_ORIENTATION;
		// The size and orientation are joined by a space, so a size of A4 with no orientation set
		// gives "A4 landscape".
		dataSet.addReportPageSize(size + " " + orientation);

		String backgroundImage = pdfCustomizer.getBackgroundImageUri();
		if (backgroundImage != null) {
			dataSet.addReportBackgroundImage(backgroundImage);
			dataSet.addReportPdfBodyStyle("background-image: url('" + backgroundImage + "');");
		} else {
			// An empty style is still added, so the body style entry is present even without a
			// background.
			dataSet.addReportPdfBodyStyle("");
		}

		if (output == null) {
			return;
		}

		Map<String, Object> data = new HashMap<String, Object>(dataSet.getDataSet());
		// renderAsDiv is set only in this copy of the data, so the shared data set is left
		// unchanged.
		data.put("renderAsDiv", false);
		String html = selected.render(data, context);

		ChartRegistry charts = new ChartRegistry();
		ChartReportData chartData = (ChartReportData) dataSet.get(DataViewKey.DEFAULT_CHART.toString());
		// The chart is registered only if the chart data and its chart are both present. It is
		// keyed by the result set UUID at the S100 column PDF scale.
		if (chartData != null && chartData.getChart() != null) {
			charts.register(dataSet.getReportQueryResultSetUuid(), DashboardColumnSize.S100.getPdfResolutionScale(), chartData);
		}

		context.getPdfHelper().writePdfFile(html, context.getBaseUri(), charts, output);
	}
}
