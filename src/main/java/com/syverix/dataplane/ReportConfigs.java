/*
 * Describes one report: its identifying key, localized text keys, thumbnail, vendor, tags, output
 * formats, query templates, view configuration, labels, properties, option fields, filters, view
 * order and colors, plus an enabled switch. The constructor copies the collection arguments and
 * indexes the query templates by name, and hasView, hasGrouping and their require variants search
 * that index. getFields builds the effective option list from the fixed fields and several
 * overridable hooks (additional fields, hidden names, field overrides, filter overrides), and
 * findField and getPrimaryViewType build on it. Subclasses define concrete reports by passing
 * their data to the constructor and may override the hooks and the customization callbacks.
 * Ordering, equality and hashing all use the key alone.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.customizer.ReportCustomizerImpl;
import com.syverix.dataplane.customizer.SecureQueryCustomizer;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportVendor;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.I18nKey;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A report is defined by the following pieces of information:
 * <ul>
 *      <li>key -- a unique identifier for this report</li>
 *      <li>formats -- a list of how to render the report</li>
 *      <li>query -- how to extract the data required for the report</li>
 *      <li>viewConfig -- the view configuration of the report</li>
 *      <li>labels -- a map of default labels</li>
 *      <li>fields -- list of configuration fields of the report</li>
 * </ul>
 */
public class ReportConfigs implements Comparable {

    private static final Logger LOG = LoggerFactory.getLogger(ReportConfigs.class);

    private String key;
    private I18nKey nameKey;
    private I18nKey summaryKey;
    private I18nKey descriptionKey;
    private I18nKey usageKey;
    private I18nKey shortDescriptionKey;
    private AppWebResource thumbnail;
    private ReportVendor vendor;
    private List<String> tags;
    private List<ReportView> formats;
    /**
     * Index of the query templates by name, filled once in the constructor. hasView and
     * hasGrouping search this index, while getQueries and getPrimaryQuery use the list in its
     * given order.
     */
    private Map<String, QueryTemplate> queryByKey;
    private List<QueryTemplate> queries;
    private SoyOptionConfig viewConfig;
    private Map<String, I18nKey> labels;
    private Map<String, String> properties;
    /**
     * These arrays are kept as passed, without copying, and may be null. getFields requires
     * fixedFields to be non-null because it wraps it with Arrays.asList.
     */
    private ReportConfigOptionType[] fixedFields;
    private ColumnPair[] filters;
    /**
     * Returned by getViewOrder as the order of view types.
     */
    private ViewType[] flags;
    private Color[] colors;

    /**
     * The only state here with a setter, so the only value that changes after construction.
     */
    private boolean enabled;

    public ReportConfigs(final String key, final I18nKey nameKey, final I18nKey summaryKey, final I18nKey descriptionKey, final I18nKey usageKey,
        final I18nKey shortDescription, final AppWebResource thumbnail, final ReportVendor vendor,
        final List<String> tags, final Collection<ReportView> formats, final List<QueryTemplate> queries,
        final SoyOptionConfig viewConfig,
        final Map<String, I18nKey> labels, final Map<String, String> properties, final ReportConfigOptionType[] fixedFields, final ColumnPair[] filters,
        final ViewType[] flags, final Color[] colors, final boolean enabled) {
        this.key = key;
        this.nameKey = nameKey;
        this.summaryKey = summaryKey;
        this.descriptionKey = descriptionKey;
        this.usageKey = usageKey;
        this.shortDescriptionKey = shortDescription;
        this.thumbnail = thumbnail;
        this.vendor = vendor;
        // Tags, formats, labels and properties are copied from the arguments, so later changes to
        // the caller's collections are not seen here. A null argument becomes an empty collection.
        this.tags = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
        this.formats = formats != null ? new ArrayList<>(formats) : new ArrayList<>();
        // Unlike the collections above, the query list is stored as given and may be null.
        this.queries = queries;
        this.queryByKey = new HashMap<>();
        if (queries != null) {
            // If two templates share a name, the later one wins in queryByKey while both stay in
            // the list, so hasView and hasGrouping see only the later one. With null queries the
            // index stays empty.
            for (QueryTemplate template : queries) {
                queryByKey.put(template.getName(), template);
            }
        }
        this.viewConfig = viewConfig;
        this.labels = labels != null ? new HashMap<>(labels) : new HashMap<>();
        this.properties = properties != null ? new HashMap<>(properties) : new HashMap<>();
        this.fixedFields = fixedFields;
        this.filters = filters;
        this.flags = flags;
        this.colors = colors;
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public I18nKey getNameKey() {
        return nameKey;
    }

    public I18nKey getSummaryKey() {
        return summaryKey;
    }

    public I18nKey getShortDescriptionKey() {
        return shortDescriptionKey;
    }


    public I18nKey getDescriptionKey() {
        return descriptionKey;
    }

    public I18nKey getUsageKey() {
        return usageKey;
    }

    public AppWebResource getThumbnail() {
        return thumbnail;
    }

    public List<String> getTags() {
        return tags;
    }

    public SoyOptionConfig getViewConfig() {
        return viewConfig;
    }

    /**
     * Returns a copy, so callers cannot add or remove formats this way. getTags and getProperties,
     * by contrast, return the live collections.
     */
    public List<ReportView> getFormats() {
        return new ArrayList<>(formats);
    }

    public ColumnPair[] getFilters() {
        return filters;
    }

    public List<QueryTemplate> getQueries() {
        return queries;
    }

    /**
     * Requires at least one query. The first template in constructor order is the primary one, and
     * getQuery is an alias for it.
     */
    public QueryTemplate getPrimaryQuery() {
        return queries.get(0);
    }

    public QueryTemplate getQuery() {
        return getPrimaryQuery();
    }

    /**
     * Pairs a list of filter values with a flag. In getFields a true flag hides the field with the
     * same key, and in mergeSelections the values are prepended to the matching selection. The
     * one-argument constructor sets the flag to true.
     */
    public static class ColumnFilterConfig {

        private Boolean flag;
        private List<String> values;

        public ColumnFilterConfig(final List<String> values) {
            this(values, true);
        }

        public ColumnFilterConfig(final List<String> values, final Boolean flag) {
            this.flag = flag;
            this.values = values;
        }

        public Boolean getFlag() {
            return flag;
        }

        public List<String> getValues() {
            return values;
        }

    }

    /**
     * Linear scan comparing format constants by identity. Returns the first match in list order,
     * or null when no view uses that format.
     */
    public ReportView findFormat(ReportFormat format) {
        for (ReportView view : formats) {
            if (view.getReportFormat() == format) {
                return view;
            }
        }

        return null;
    }

    /**
     * Replaces the formats with a copy of the given list, which must not be null.
     */
    protected void setFormats(final List<ReportView> formats) {
        this.formats = new ArrayList<>(formats);
    }

    public ViewType[] getViewOrder() {
        return flags;
    }

    protected final ReportConfigOptionType[] getFixedFields() {
        return fixedFields;
    }

    /**
     * Returns null when no label is registered for the name. labels itself is never null because
     * the constructor substitutes an empty map.
     */
    public I18nKey getLabel(String name) {
        return labels.get(name);
    }

    public I18nKey getLabel(String name, I18nKey defaultValue) {
        I18nKey label = getLabel(name);

        if (label != null) {
            return label;
        } else {
            return defaultValue;
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Builds a fresh list on every call, starting with the fixed fields followed by
     * getAdditionalFields. A field whose option key appears in getFieldOverrides is replaced in
     * place, and an override wins over hiding. Otherwise the field is dropped if its key is a
     * hidden name or has a filter override flagged true. Example: fixed [A, B, C] with an override
     * for B and C hidden gives [A, B']; adding a true filter override on A gives [B'].
     */
    public List<ReportConfigOptionType> getFields() {
        List<ReportConfigOptionType> fields = new ArrayList<>(Arrays.asList(getFixedFields()));

        fields.addAll(getAdditionalFields());

        List<String> hiddenFields = getHiddenFieldNames();
        Map<String, ColumnFilterConfig> filterOverrides = getFilterOverrides();
        Map<String, ReportConfigOptionType> fieldOverrides = getFieldOverrides();

        // A ListIterator lets the single pass replace or remove entries without index bookkeeping.
        // Override fields are put in as they are and are not checked again.
        ListIterator<ReportConfigOptionType> fieldIterator = fields.listIterator();

        while (fieldIterator.hasNext()) {
            ReportConfigOptionType field = fieldIterator.next();

            ReportConfigOptionType overrideField = fieldOverrides.get(field.getOptionKey());

            if (overrideField != null) {
                fieldIterator.set(overrideField);
            } else if (hiddenFields.contains(field.getOptionKey()) || (filterOverrides.containsKey(field.getOptionKey()) && filterOverrides.get(field.getOptionKey()).getFlag())) {
                fieldIterator.remove();
            }
        }

        return fields;
    }

    /**
     * Goes through getFields, so it sees the effective list after overrides and hiding, and the
     * list is rebuilt on each call. Returns the first field with an equal option key, or null.
     */
    public ReportConfigOptionType findField(String key) {
        for (ReportConfigOptionType field : getFields()) {

            if (field.getOptionKey().equals(key)) {
                return field;
            }
        }

        return null;
    }

    /**
     * This and the following hooks return new empty collections by default, which leaves getFields
     * and mergeSelections with nothing to add, hide or override.
     */
    public List<String> getHiddenFieldNames() {
        return new ArrayList<>();
    }

    public List<ReportConfigOptionType> getAdditionalFields() {
        return new ArrayList<>();
    }

    public Map<String, ReportConfigOptionType> getFieldOverrides() {
        return new HashMap<>();
    }

    public Map<String, ColumnFilterConfig> getFilterOverrides() {
        return new HashMap<>();
    }

    public Map<String, ColumnFilterConfig> getFilterDefaults() {
        return new HashMap<>();
    }

    /**
     * Merges the filter overrides into the given selections. The values of an override are prepended to the
     * selection with the same key; if there is no such selection, a new one is added.
     *
     * @param defaultSelections list of default selections
     * @return the final selection list. May contain more selections than are passed in.
     */
    public List<ReportConfigSelection> mergeSelections(final List<ReportConfigSelection> defaultSelections) {
        // The outer list is copied, so adding a selection for an unmatched override leaves the
        // caller's list unchanged.
        List<ReportConfigSelection> mergedSelections = new ArrayList<>(defaultSelections);
        Map<String, ReportConfigs.ColumnFilterConfig> filterOverrides = getFilterOverrides();

        // For each override, the first selection with an equal key gets the override values
        // inserted at the front. Example: [status: [open]] with overrides status to [closed] and
        // priority to [high] gives status [closed, open] plus a new priority selection [high] with
        // an empty map. Overrides are applied in the iteration order of the map from
        // getFilterOverrides.
        for (Map.Entry<String, ReportConfigs.ColumnFilterConfig> override : filterOverrides.entrySet()) {
            Boolean isMatch = false;
            for (ReportConfigSelection selection : mergedSelections) {
                if (selection.getKey().equals(override.getKey())) {
                    selection.getSelectedValue().addAll(0, override.getValue().getValues());
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                mergedSelections.add(new ReportConfigSelection(override.getKey(), override.getValue().getValues(), new HashMap()));
            }
        }

        return mergedSelections;
    }

    /**
     * Both overloads return null by default. Overriding one of them does not change the other.
     */
    public String getAdditionalDescription(ReportRenderState reportRenderState, ReportDescriptor desc) {
        return null;
    }

    public String getAdditionalDescription(ReportRenderState reportRenderState, ReportDescriptor desc, CustomizerContext context) {
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Natural ordering, hashCode and equals all depend only on key, which must be non-null for
     * them to work.
     */
    public int compareByKey(ReportConfigs r1) {
        return this.key.compareTo(r1.key);
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public boolean equals(Object obj) {
        return this.key.equals(((ReportConfigs) obj).key);
    }

    /**
     * Returns whether at least one query is marked as requiring the given view.
     *
     * @param view the view to look for
     */
    public boolean hasView(QueryTemplateCustomFieldViewConstant view) {
        // Checks the view constants of every indexed template. Returns false when there are no
        // queries.
        for (Map.Entry<String, QueryTemplate> entry : queryByKey.entrySet()) {
            if (entry.getValue().getViewConstants().contains(view)) {
                return true;
            }
        }

        return false;
    }

    // Throws InvalidReportObjectException if no query is marked as requiring the view.
    @SneakyThrows
    public void requireView(QueryTemplateCustomFieldViewConstant view) {
        // @SneakyThrows lets the exception leave the method without a throws clause. The message
        // names the report key and the view.
        if (!hasView(view)) {
            throw new InvalidReportObjectException("Report definition for " + this.getKey() + " must be marked as requiring view " + view);
        }
    }

    /**
     * Returns whether at least one query is marked as requiring the given grouping.
     *
     * @param grouping the grouping to look for
     */
    public boolean hasGrouping(QueryTemplateCustomFieldGroupingConstant grouping) {
        for (Map.Entry<String, QueryTemplate> entry : queryByKey.entrySet()) {
            if (entry.getValue().getGroupingConstants().contains(grouping)) {
                return true;
            }
        }

        return false;
    }

    // Throws InvalidReportObjectException if no query is marked as requiring the grouping.
    @SneakyThrows
    public void requireGrouping(QueryTemplateCustomFieldGroupingConstant grouping) {
        // Same check for groupings. This message does not include the report key.
        if (!hasGrouping(grouping)) {
            throw new InvalidReportObjectException("Report definition must be marked as requiring grouping " + grouping);
        }
    }

    /**
     * The default returns null whatever the arguments are.
     */
    public ReportConfigOptionType createField(final String labelKey, String fieldKey, final List<String> fieldValues, final List<String> defaultValues, final boolean multipleValuesAllowed, final boolean showFilter) {
        return null;
    }

    /**
     * Looks for the masterControlViews field first, then falls back to
     * masterControlHistoricalGrouping. Only a field that implements QueryViewTyped supplies the
     * view type. In every other case, including when neither field exists, CURRENT is returned.
     * Each findField call rebuilds the field list, so overrides and hiding apply.
     */
    public QueryViewType getPrimaryViewType() {
        ReportConfigOptionType masterControlViewsField = findField("masterControlViews");
        if (masterControlViewsField == null) {
            masterControlViewsField = findField("masterControlHistoricalGrouping");
        }

        QueryViewType returnView = QueryViewType.CURRENT;
        if (masterControlViewsField instanceof QueryViewTyped) {
            returnView = ((QueryViewTyped) masterControlViewsField).getViewType();
        }

        return returnView;
    }

    /**
     * May be null, as passed to the constructor.
     */
    public Color[] getColors() {
        return colors;
    }

    /**
     * Hook for customizing the report.
     * <p>
     * The default implementation does nothing.
     */
    public void customizeReport(final CustomizerContext reportCustomizerContext, final ReportCustomizerImpl reportCustomizer) {
    }

    /**
     * Hook for validating a customized report.
     * <p>
     * The default implementation does nothing.
     */
    public void validateCustomization(final CustomizerContext reportCustomizerContext, final ReportCustomizerImpl reportCustomizer) throws CustomizerSyntaxException, CustomizerUserVisibleException {
    }

    /**
     * Hook for customizing the secured query.
     * <p>
     * The default implementation does nothing.
     *
     * @throws CustomizerException thrown if customization fails
     */
    public void customizeSecureQuery(final CustomizerContext reportCustomizerContext, final SecureQueryCustomizer secureQueryCustomizer) throws CustomizerException {
    }

    /**
     * Hook for finishing the customization.
     * <p>
     * The default implementation does nothing.
     */
    public void finishCustomization(final CustomizerContext reportCustomizerContext, final ReportCustomizerImpl reportCustomizer) throws CustomizerException {

    }

    /**
     * Hook for initializing the customization. The default implementation does nothing.
     */
    public void initCustomization(CustomizerContext context) {

    }

    /**
     * Hook for disposing of the customization. The default implementation does nothing.
     */
    public void disposeCustomization(CustomizerContext context) {

    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable type means the argument must be a ReportConfigs, or the cast fails.
        return compareByKey((ReportConfigs) o);
    }

}
