/*
 * Pairs an option key with an I18n label and turns it into a ReportConfigOptionValue on demand.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;

public class OptionValueEntry {
    private String key;
    private I18nKey label;

    public OptionValueEntry(String key, I18nKey label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public ReportConfigOptionValue toValue(I18nResolver i18n) {
        // The label is resolved with the given resolver on every call; nothing is cached.
        return new ReportConfigOptionValue(key, label.toText(i18n));
    }
}
