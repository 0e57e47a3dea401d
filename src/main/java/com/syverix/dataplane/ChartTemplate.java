package com.syverix.dataplane;

import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.TemplateReportData;
import com.syverix.dataplane.report.data.view.DataViewKey;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.SoyTemplate;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTML view of a report: its data views laid out by a soy template. A
 * client-side template is handed to the browser with the report data; a
 * server-side one is rendered here into the report HTML.
 */
public class ChartTemplate extends ReportView {

	private SoyTemplate template;

	public ChartTemplate(SoyTemplate template, Collection<? extends DataView> views) {
		super(new ArrayList<DataView>(views));
		this.template = template;
	}

	public SoyTemplate getTemplate() {
		return template;
	}

	@Override
	public ReportFormat getReportFormat() {
		return ReportFormat.HTML;
	}

	/**
	 * @return the template for the rendered data: its no-chart variant when no chart was rendered
	 */
	protected SoyTemplate selectTemplate(ReportDataSet dataSet) {
		if (dataSet.get(DataViewKey.DEFAULT_CHART.toString()) == null && template.getNoChartTemplate() != null) {
			return template.getNoChartTemplate();
		}
		return template;
	}

	@Override
	protected void renderContent(OutputStream output, ReportDataSet dataSet, QueryResultSet results, String reportKey, String reportTitle, String host, ReportRenderState context) throws ReportRenderException {
		SoyTemplate selected = selectTemplate(dataSet);

		if (!selected.isRenderable()) {
			List<String> dependencies = new ArrayList<String>();
			for (AppWebResource dependency : selected.getDependencies()) {
				dependencies.add(context.getWebResourceUrl(dependency.getModuleKey(), dependency.getResourceName()));
			}
			dataSet.addReportTemplate(new TemplateReportData(
					context.getWebResourceUrl(selected.getResourceModuleKey(), selected.getResourceName()),
					selected.getTemplatePath(), dependencies, selected.getSupportedContexts()));
			return;
		}

		Map<String, Object> data = new HashMap<String, Object>(dataSet.getDataSet());
		String html = selected.render(data, context);
		dataSet.addReportHtml(html);
		if (output != null) {
			try {
				output.write(html.getBytes(StandardCharsets.UTF_8));
				output.flush();
			} catch (IOException e) {
				throw new ReportRenderException("Could not write report HTML", e);
			}
		}
	}
}
