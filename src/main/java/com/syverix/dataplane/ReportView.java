/*
 * Base for report output formats: it holds the report's data views, renders each selected view's
 * query result into a ReportDataSet, then passes the filled data set to the subclass's
 * renderContent, which writes the final output. For each view, render decides whether to render it
 * from the view's enabled flag, the requested field names, view customizers and the chart/table
 * display choice. It stops early when the user cancels, and it sets download headers before any
 * content is written. Subclasses supply the report format and the content writer.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.customizer.ViewCustomizer;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.DownloadServlet;
import com.syverix.dataplane.report.ReportDownloadServlet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportGeneratorShow;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewKey;
import com.syverix.dataplane.report.drilldown.DrilldownJqlFunction;
import com.syverix.dataplane.util.AppUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReportView {
	private static final Logger log = LoggerFactory.getLogger(ReportView.class);
	
	/**
	 * Null after the no-argument constructor, so a subclass that uses it must assign views before
	 * any getter or render is called.
	 */
	protected ArrayList<DataView> views;
	
	public ReportView() {
	}
	
	public ReportView(Collection<DataView> views) {
		this.views = new ArrayList<DataView>(views);
	}

	public List<DataView> getViews() {
		// Returns a copy so callers cannot change this view list.
		return new ArrayList<DataView>(views);
	}

	public DataViewFormat getFormat(String name) {
		for (DataView view : views) {
			// The first view with this name wins, and name must not be null.
			if (name.equals(view.getName()))
				return view.getFormat();
		}
		return DataViewFormat.UNDEFINED;
	}

	public List<DataViewFormat> getFormats(String name) {
		for (DataView view : views) {
			if (name.equals(view.getName()))
				return view.getFormats();
		}
		return new ArrayList<DataViewFormat>();
	}

	abstract public ReportFormat getReportFormat();

  public String getReportRunUrl(String reportKey, ReportRenderState context) {
    return context.getBaseUri() + "/secure/DataplaneReport!default.jspa?report=" + reportKey + "&action=run";
  }

  public String getIssueNavigatorUrl(ReportRenderState context) {
    if (!context.hasDrilldown())
      return null;
    return context.getBaseUri() + "/secure/IssueNavigator.jspa?mode=hide&reset=true&jqlQuery=" + DrilldownJqlFunction.buildUriEncodedJqlQuery(context.getResultSet().getId(), "{0}");
  }

  public String getBrowseUrl(ReportRenderState context) {
    return context.getBaseUri() + "/browse/";
  }

	public String getReportDownloadUri(String reportKey, String reportTitle, ReportRenderState context) {
		return ReportDownloadServlet.getReportUri(reportKey, getReportFormat(), reportTitle, context);
	}

	private void renderView(ReportDataSet dataSet, QueryResultSet results, DataView view, DataViewFormat viewFormat, ReportRenderState context) {
		// Results are looked up by the view's description, not its name; a view with no matching
		// result is skipped with a debug message.
		QueryResult result = results.get(view.getDescription());
		if (result == null) {
			log.debug("no QueryResult matches '" + view.getDescription() + "' for view '" + view.getLabelKey() + "'");
			return;
		}
		ReportData reportData = view.render(result, getReportFormat(), viewFormat, context);
		// When the view returns null ReportData, nothing is added to the data set.
		if (reportData != null)
			dataSet.add(view.getName(), reportData);
	}

	public final void render(OutputStream output, ReportConfigs configs, ReportDataSet dataSet, QueryResultSet results, String reportKey, String reportTitle, String host, ReportRenderState context) throws ReportRenderException {
	  Profiler.startSection("report", "ReportView:render");
		AppUtil.verifyArgument(context != null, "ReportContext is null");

		dataSet.addReportKey(reportKey);
		dataSet.addReportTitle(reportTitle);
		dataSet.addReportBaseUri(context.getBaseUri());
		List<String> fieldNames = context.getFieldNames();

		Map<String, DataViewFormat> formatMap = context.getFormats();
		RenderCustomizerImpl customize = context.getRenderCustomizer();
		ReportGeneratorShow show = context.getReportGenerator();
		// With configs disabled, any display choice that includes charts falls back to table only,
		// e.g. CHART becomes TABLE, so the default chart is dropped and the default table kept.
		if (!configs.isEnabled() && (show == ReportGeneratorShow.BOTH || show == ReportGeneratorShow.CHART))
		  show = ReportGeneratorShow.TABLE;
			
		for (DataView view : views) {
			Profiler.startSection("report", "ReportView:render:" + view.getName());
			ViewCustomizer customizer = customize.getViewCustomizer(view.getName());
			// A view is rendered if it is enabled, if no field-name filter is given, or if the
			// filter names it; a hidden customizer and the chart/table choice below can still turn
			// it off.
			boolean save = view.isEnabled() || (fieldNames == null || fieldNames.contains(view.getName()));
			if (customizer != null && customizer.isHidden())
				save = false;
			if (view.getName().equals(DataViewKey.DEFAULT_CHART.toString())) {
			  if (show == ReportGeneratorShow.TABLE)
			    save = false;
			}
			else if (view.getName().equals(DataViewKey.DEFAULT_TABLE.toString())) {
        if (show == ReportGeneratorShow.CHART)
          save = false;
			}
			// formatMap may have no entry for this view, in which case a null format is passed on.
			if (save)
				renderView(dataSet, results, view, formatMap.get(view.getName()), context);
      Profiler.endSection("report", "ReportView:render:" + view.getName());
			
			// Cancellation is checked after each view, so the view in progress finishes before
			// rendering stops, and renderContent is then never called.
			if (context.getDisplayOptions().getCancelled()) {
				log.debug("Skipping further data view rendering due to user cancel");
				return;
			}
		}

		String reportName = context.getReportName();
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();
		// Headers are set after all views render but before renderContent writes to output,
		// because servlet headers must be set before the response is committed; they are set only
		// for a named report with both request and response present.
		if (StringUtils.isNotBlank(reportName) && request != null && response != null) {
			DownloadServlet.setHeadersForDownload(request, response, reportName, getReportFormat().getMimeType());
		}
		
		Profiler.startSection("report", "ReportView:render:finishRender");
		renderContent(output, dataSet, results, reportKey, reportTitle, host, context);
    Profiler.endSection("report", "ReportView:render:finishRender");
    Profiler.endSection("report", "ReportView:render");
	}

	abstract protected void renderContent(OutputStream output, ReportDataSet dataSet, QueryResultSet results, String reportKey, String reportTitle, String host, ReportRenderState context) throws ReportRenderException;
}
