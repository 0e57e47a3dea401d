/*
 * Holds what a report render or export needs on top of the ReportContext2 base, and serves as the
 * TextProvider for rendering. This includes the definition, template renderer, i18n key tables,
 * query results, formats, limits, drilldown setting, customizers and, optionally, the servlet
 * request and response. Text lookups pass through a key override map before reaching the base
 * getText. getI18nText maps names to I18nKeys with a fallback value. Issue resolution checks
 * prefer the result set's resolved issue keys and use the base only when there is no result data.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.customizer.ExportCustomizerImpl;
import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportGeneratorShow;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.drilldown.DrilldownSupport;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is a class containing objects which are explicitly needed during the
 * rendering of a report.
 */
public class ReportRenderState extends ReportContext2 implements TextProvider {
	private ReportConfigs definition;
	private SoyTemplateRenderer renderer;
	private Map<String, I18nKey> i18nKeys;
	private Map<String, String> textKeyOverrides;
	private RenderCustomizerImpl renderCustomizer;
	private ExportCustomizerImpl exportCustomizer;
	private AvatarService avatarService;
	private ChartUtil chartUtil;
	private ReportRequestState displayOptions;
	private QueryResultSet resultSet;
	private List<String> fieldNames;
	private Map<String, DataViewFormat> formats;
	private DrilldownSupport drilldown;
	private double scale;
	private int rowLimit;
	private int columnLimit;
	private boolean compact;
	private boolean exported;
	private ReportGeneratorShow generator;
	private String reportName;
	private HttpServletRequest request;
	private HttpServletResponse response;


	public ReportRenderState(ReportConfigs definition, AppContextAutowire autowire, HttpSession httpSession, String contextPath, SoyTemplateRenderer renderer, Map<String, I18nKey> i18nKeys, Map<String, String> textKeyOverrides, AvatarService avatarService, ChartUtil chartUtil,
			ReportRequestState displayOptions, QueryResultSet resultSet, List<String> fieldNames, Map<String, DataViewFormat> formats, DrilldownSupport drilldown, double scale, int rowLimit, int columnLimit, boolean compact, boolean exported, ReportGeneratorShow generator, String name, HttpServletRequest request, HttpServletResponse response) {
		super(autowire, httpSession, contextPath);
		this.definition = definition;
		this.renderer = renderer;
		this.i18nKeys = i18nKeys;
		this.textKeyOverrides = textKeyOverrides;
		// Both customizers start null and are supplied later through their setters.
		this.renderCustomizer = null;
		this.avatarService = avatarService;
		this.chartUtil = chartUtil;
		this.displayOptions = displayOptions;
		this.resultSet = resultSet;
		this.fieldNames = fieldNames;
		this.formats = formats;
		this.scale = scale;
		this.drilldown = drilldown;
		this.rowLimit = rowLimit;
		this.columnLimit = columnLimit;
		this.compact = compact;
		this.exported = exported;
		this.generator = generator;
		this.reportName = name;
		this.request = request;
		this.response = response;
	}

	public ReportRenderState(ReportConfigs definition, AppContextAutowire autowire, HttpSession httpSession, String contextPath, SoyTemplateRenderer renderer, Map<String, I18nKey> i18nKeys, Map<String, String> textKeyOverrides, AvatarService avatarService, ChartUtil chartUtil,
			ReportRequestState displayOptions, QueryResultSet resultSet, List<String> fieldNames, Map<String, DataViewFormat> formats, DrilldownSupport drilldown, double scale, int rowLimit, int columnLimit, boolean compact, boolean exported, ReportGeneratorShow generator) {
		// Leaves name, request and response null, so getReportName, getRequest and getResponse
		// return null for objects built this way.
		this(definition, autowire, httpSession, contextPath, renderer, i18nKeys, textKeyOverrides, avatarService, chartUtil, displayOptions, resultSet, fieldNames, formats, drilldown, scale, rowLimit, columnLimit, compact, exported, generator, null, null, null);
	}

	public SoyTemplateRenderer getRenderer() {
		return renderer;
	}

	@Override
	public String getText(I18nKey key, Serializable... parameters) {
		// Routes through the string variant so key overrides also apply to I18nKey lookups.
		return getText(key.getKey(), parameters);
	}

	@Override
	public String getText(String key, Serializable... parameters) {
		// An override swaps the key, not the text, and is applied once. With overrides {"a.title"
		// -> "b.title"}, getText("a.title") resolves "b.title" with the same parameters.
		if (textKeyOverrides != null && textKeyOverrides.containsKey(key)) {
			key = textKeyOverrides.get(key);
		}
		return super.getText(key, parameters);
	}

	/**
	 * The key doubles as its default, so an unregistered key is returned as is.
	 */
	public String getTextOrDefault(String key) {
		return getI18nText(key, key);
	}

	public String getI18nText(String key, String defaultValue) {
		I18nKey i18nKey = i18nKeys.get(key);
		if (i18nKey != null) {
			// Goes through getText(I18nKey), so key overrides still apply here.
			return getText(i18nKey);
		}
		else {
			return defaultValue;
		}
	}

	public AvatarService getAvatarService() {
		return avatarService;
	}

	public ChartUtil getChartUtil() {
		return chartUtil;
	}

	public ReportRequestState getDisplayOptions() {
		return displayOptions;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public Map<String, DataViewFormat> getFormats() {
		return formats;
	}

	public double getScale() {
		return scale;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public int getColumnLimit() {
		return columnLimit;
	}

	public boolean hasDrilldown() {
		// Any drilldown value other than DISABLED counts as enabled.
		return drilldown != DrilldownSupport.DISABLED;
	}

	public QueryResultSet getResultSet() {
		return resultSet;
	}

	public boolean isCompact() {
		return compact;
	}

	public RenderCustomizerImpl getRenderCustomizer() {
		return renderCustomizer;
	}

	public void setRenderCustomizer(RenderCustomizerImpl renderCustomizer) {
		this.renderCustomizer = renderCustomizer;
	}

	public ExportCustomizerImpl getExportCustomizer() {
		return exportCustomizer;
	}

	public void setExportCustomizer(ExportCustomizerImpl exportCustomizer) {
		this.exportCustomizer = exportCustomizer;
	}

	public ReportConfigs getReportDefinition() {
		return definition;
	}

	public ReportGeneratorShow getReportGenerator() {
		return generator;
	}

	@Override
	public boolean isIssueResolved(String key) {
		if (key == null) {
			return false;
		}
		else if (resultSet != null && resultSet.getDataSet().size() != 0) {
			for (Map.Entry<String, QueryResult> entry : resultSet.getDataSet().entrySet()) {
				if (entry.getValue().getResolvedIssueKeys().contains(key)) {
					return true;
				}
			}
			return false;
		}
		else {
			// Used only when there is no result set or its data set is empty.
			return super.isIssueResolved(key);
		}
	}

	public String getExportLanguage() {
		// The system property takes precedence over the current user's locale language.
		String language = getConfigManager().getStringSystemProperty("com.syverix.dataplane.exportReport.pdf.language", null);
		return language != null ? language : getAppUserManager().getCurrentUserLocale().getLanguage();
	}

	public boolean isExported() {
		return exported;
	}

	public String getReportName() {
		return reportName;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
}
