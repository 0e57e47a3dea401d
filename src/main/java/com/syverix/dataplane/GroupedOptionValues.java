/*
 * Flattens labelled groups of option values into one list in which each group's sorted values
 * follow a header entry whose key starts with "%g%". It also picks the first non-header entry as a
 * default, so buildValues and getDefaultValue rely on that prefix to mark headers.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupedOptionValues extends LabelledList<ReportConfigOptionValue> {
    public GroupedOptionValues() {
        super();
    }

    public GroupedOptionValues(String name, I18nKey label) {
        super(name, label);
    }

    public static List<ReportConfigOptionValue> buildValues(
            List<GroupedOptionValues> valueGroupings, TextProvider textProvider) {
        List<ReportConfigOptionValue> allValues = new ArrayList<ReportConfigOptionValue>();

        for (GroupedOptionValues valueGrouping : valueGroupings) {
            List<ReportConfigOptionValue> values = new ArrayList<ReportConfigOptionValue>(
                    valueGrouping.getItems());
            // Sorts a copy, so the group's own items stay in their order; sorting before the
            // header is inserted keeps the header at index 0.
            Collections.sort(values);

            I18nKey labelKey = valueGrouping.getLabel();

            // A group with an empty label gets no header. For group "status" labelled L with items
            // b, a, the result is header "%g%status" with the text of L, then a, then b.
            if (!labelKey.isEmpty()) {
                values.add(0, new ReportConfigOptionValue(
                        "%g%"
                                + valueGrouping.getName(), textProvider
                                .getText(labelKey)));
            }

            allValues.addAll(values);
        }

        return allValues;
    }

    public static ReportConfigOptionValue getDefaultValue(
            List<ReportConfigOptionValue> values) {
        for (ReportConfigOptionValue value : values) {
            if (!value.getKey().startsWith("%g%"))
                return value;
        }

        // Reached when the list is empty or holds only headers.
        AppUtil.invalidArgument("No default selection available");
        return null;
    }
}
