/*
 * Configures a master-control views option with a fixed option key, label and default keys, and
 * narrows the inherited values by a list of allowed keys.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.List;

public class ListConfigOption extends MasterControlViewsOption {
    private String name;
    private I18nKey label;
    private List<String> defaultKeys;
    private List<String> allowedKeys;

    public ListConfigOption(String name, String label, List<String> defaultKeys,
            List<String> allowedKeys, boolean staticControl,
            boolean displayBooleanResults, QueryViewType viewType) {
        super(staticControl, displayBooleanResults, viewType);

        this.name = name;
        // The label string is always wrapped in a new I18nKey here.
        this.label = new I18nKey(label);
        // Both lists are stored as passed, without copying, so later changes by the caller show
        // through.
        this.defaultKeys = defaultKeys;
        this.allowedKeys = allowedKeys;
    }

    @Override
    public String getOptionKey() {
        return this.name;
    }

    @Override
    protected I18nKey getLabelKey() {
        return this.label != null ? this.label : super.getLabelKey();
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(
            ReportConfigContext context) {
        // The inherited values and allowedKeys go through removeValues before use.
        return removeValues(super.buildValues(context), allowedKeys);
    }

    @Override
    protected List<String> getDefaultValues(
            List<ReportConfigOptionValue> values, ReportConfigContext context) {
        // Returns the configured defaults regardless of the built values or the context.
        return defaultKeys;
    }
}
