/*
 * Presents a fixed list of choices supplied by the caller, under a key and label the caller
 * chooses. With an empty prompt it is drawn as a multi-select and keeps the given defaults.
 * Without one it is drawn as a dropdown and, if no defaults were given, selects a single default
 * taken from the choices. Subclasses may change the two view names.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.List;

public class MultiSelectConfigOption extends ReportConfigOptionType {
    private String name;
    private I18nKey label;
    /**
     * The default selection keys, as distinct from options, which holds the choices themselves.
     */
    private List<String> values;
    private List<ReportConfigOptionValue> options;
    private boolean showEmptyPrompt;

    public MultiSelectConfigOption(String name, String label, List<String> values, List<ReportConfigOptionValue> options, boolean showEmptyPrompt, boolean staticControl) {
        this(name, new I18nKey(label), values, options, showEmptyPrompt, staticControl);
    }

    public MultiSelectConfigOption(String name, I18nKey label, List<String> values, List<ReportConfigOptionValue> options, boolean showEmptyPrompt, boolean staticControl) {
        super(staticControl);
        this.name = name;
        this.label = label;
        this.values = values;
        this.options = options;
        this.showEmptyPrompt = showEmptyPrompt;
    }

    @Override
    public String getOptionKey() {
        return name;
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        // The constructor's list is returned as it is; the context is not consulted.
        return options;
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        // Given defaults win whenever there are any, even for a dropdown.
        if (showEmptyPrompt || !values.isEmpty()) {
            return values;
        }

        // If there's no emptyPrompt then it behaves like a select and needs a single value selected.
        ReportConfigOptionValue defaultValue = GroupedOptionValues.getDefaultValue(options);
        return ReportValueFormatter.singletonList(defaultValue.getKey());
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        // This local list shadows the values field, which holds the defaults rather than the
        // choices.
        List<ReportConfigOptionValue> values = buildValues(context);
        if (values.isEmpty()) {
            return null;
        }

        return new ReportConfigOption(context.getReportConfig(), getOptionKey(), values, getDefaultValues(values, context), 8, label,
                showEmptyPrompt ? new I18nKey("com.syverix.dataplane.configoption.select.emptyPrompt") : null,
                showEmptyPrompt ? getMultiSelectViewName() : getDropdownViewName(), CONFIG_ONLY, null,
                true, isStaticControl(), null, null);
    }

    protected String getDropdownViewName() {
        return "AdvancedDropdownOptionView";
    }

    protected String getMultiSelectViewName() {
        return "AdvancedMultiSelectOptionView";
    }
}
