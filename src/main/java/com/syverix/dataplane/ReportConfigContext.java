/*
 * Carries what an option type needs while building report config options: the report config,
 * templates, views, an I18n resolver, resource and context objects, and flags for advanced and
 * read-only mode. It resolves text, letting the report config's properties redirect a message key
 * before the context object resolves it. It also keeps per-value-type maps of option values, which
 * callers fill with addOptionValue and read back with getOptionMap.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.report.config.superbar.SuperBarSelect2Provider;
import com.syverix.dataplane.rest.transport.ConfigOptionsTransport;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.MapMap;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportConfigContext implements TextProvider {
    private ReportConfigs reportConfig;
    private I18nResolver i18nResolver;
    private ReportContext2 jiraContext;
    private List<QueryTemplate> options;
    private List<QueryView> views;
    private WebResourceUrlProvider webResourceUrlProvider;
    private ReportCustomFieldCatalog filterContext;
    private PooledConnection pageContext;
    /**
     * Taken from the report config's properties; maps a message key to a replacement key, not to
     * finished text.
     */
    private Map<String, String> textOverrides;
    private boolean advanced;
    private boolean readOnly;
    private RapidViewIndex layout;
    private SuperBarSelect2Provider superBarProvider;
    private ConfigOptionsTransport transport;
    /**
     * Starts empty for each context; entries are grouped first by value type, then by key.
     */
    private MapMap<ReportConfigOptionValueType, String, String> optionValues;

    public ReportConfigContext(ReportConfigs reportConfig, List<QueryTemplate> options, List<QueryView> views,
            I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider,
            ReportCustomFieldCatalog filterContext,
            ReportContext2 jiraContext, PooledConnection pageContext,
            boolean advanced, boolean readOnly,
            RapidViewIndex layout, SuperBarSelect2Provider superBarProvider, ConfigOptionsTransport transport) {
        this.reportConfig = reportConfig;
        this.options = options;
        this.views = views;
        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.filterContext = filterContext;
        this.jiraContext = jiraContext;
        this.pageContext = pageContext;
        this.layout = layout;
        // reportConfig must not be null, since its properties are read here.
        this.textOverrides = reportConfig.getProperties();
        this.advanced = advanced;
        this.readOnly = readOnly;
        this.superBarProvider = superBarProvider;
        this.transport = transport;

        this.optionValues = new MapMap<ReportConfigOptionValueType, String, String>();
    }

    public ReportConfigs getReportConfig() {
        return reportConfig;
    }

    public List<QueryTemplate> getOptions() {
        return options;
    }

    public List<QueryView> getViews() {
        return views;
    }

    public I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    public WebResourceUrlProvider getWebResourceUrlProvider() {
        return webResourceUrlProvider;
    }

    public ReportCustomFieldCatalog getFilterContext() {
        return filterContext;
    }

    public ReportContext2 getJiraContext() {
        return jiraContext;
    }

    public SuperBarSelect2Provider getSuperBarProvider() {
        return superBarProvider;
    }

    @Override
    public String getText(I18nKey key, Serializable... arguments) {
        // Goes through the String overload, so key overrides apply to I18nKey lookups as well.
        return getText(key.getKey(), arguments);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        // Only one substitution happens: with properties {"a.b" -> "c.d"}, getText("a.b") resolves
        // "c.d", and a mapping for "c.d" is not followed further.
        if (this.textOverrides != null && this.textOverrides.containsKey(key))
            key = this.textOverrides.get(key);

        // Keys without an override are passed through unchanged.
        return this.jiraContext.getText(key, arguments);
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public RapidViewIndex getLayout() {
        return layout;
    }

    public Map<String, String> getOptionMap(ReportConfigOptionValueType valueType) {
        Map<String, String> optionMap = this.optionValues.getMapFor(valueType);
        // When no map exists for the type, a fresh empty HashMap is returned, so entries put into
        // it are not stored in this context.
        return optionMap != null ? optionMap : new HashMap<String, String>();
    }

    public void addOptionValue(String key, String value, String type) {
        // The type string is converted through ReportConfigOptionValueType.valueOfKey before the
        // key and value are stored under that type.
        this.optionValues.put(ReportConfigOptionValueType.valueOfKey(type), key, value);
    }
}
