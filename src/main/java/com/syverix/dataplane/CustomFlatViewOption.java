/*
 * Builds a flat view selector whose key, label, defaults and removed values are set by the
 * constructor instead of being fixed. It reuses the parent's view list and passes it through
 * removeValues with extraValues. It returns its own defaults whenever a list was given.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.List;

public class CustomFlatViewOption extends FlatViewOption {
    private String name;
    private I18nKey label;
    private List<String> defaultValues;
    private List<String> extraValues;

    public CustomFlatViewOption(String name, String label, List<String> defaultValues, List<String> extraValues, boolean multiSelect, boolean showEmptyPrompt, boolean transitionView) {
        // The parent takes multiSelect, transitionView and showEmptyPrompt in that order, which
        // differs from this constructor's order, so the last two arguments are reordered here.
        super(multiSelect, transitionView, showEmptyPrompt);
        this.name = name;
        this.label = new I18nKey(label);
        this.defaultValues = defaultValues;
        this.extraValues = extraValues;
    }

    @Override
    public String getOptionKey() {
        return name;
    }

    @Override
    protected I18nKey getLabelKey() {
        if (label != null) {
            return label;
        }

        return super.getLabelKey();
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        List<ReportConfigOptionValue> values = super.buildValues(context);
        return removeValues(values, extraValues);
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        // A null list means no custom defaults, so the parent's choice is used; an empty list is
        // returned as it is.
        if (defaultValues != null) {
            return defaultValues;
        }

        return super.getDefaultValues(options, context);
    }
}
