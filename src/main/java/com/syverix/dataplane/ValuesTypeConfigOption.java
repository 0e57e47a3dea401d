/*
 * Builds a radio-button option for the value types of the first chart view in the report's HTML
 * format, preselecting the chart's current value type. createOption returns null when there is no
 * chart view or it has no value types, so no option is produced.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.data.view.DataViewValuesType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValuesTypeConfigOption extends ReportConfigOptionType {
    private I18nKey label;

    public ValuesTypeConfigOption(I18nKey label) {
        super(false);
        this.label = label;
    }

    @Override
    public String getOptionKey() {
        return "reportValuesType";
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        ReportConfigs reportConfig = context.getReportConfig();
        // The report config must have an HTML format, since its views are read without a null
        // check.
        ChartDataView chartView = findValuesOption(reportConfig
                .findFormat(ReportFormat.HTML));
        if (chartView == null)
            return null;

        List<ReportConfigOptionValue> values = new ArrayList<ReportConfigOptionValue>();

        for (DataViewValuesType valueType : chartView.getValueTypes()) {
            // Each value uses the type's key and its name resolved through the I18n resolver.
            values.add(new ReportConfigOptionValue(valueType.getKey(),
                    valueType.getNameI18nKey().toText(context.getI18nResolver())));
        }

        if (values.size() == 0)
            return null;
        else {
            Map<String, Object> overrides = new HashMap<String, Object>();

            // The default is the chart's current value type key; the overrides map is passed
            // empty.
            return new ReportConfigOption(reportConfig, getOptionKey(), values,
                    chartView.getValueType().getKey(), 10, label, null,
                    "RadioButtonsOptionView", CONFIG_ONLY, null, overrides);
        }
    }

    private ChartDataView findValuesOption(ReportView htmlFormat) {
        // Returns the first ChartDataView in view order; later charts are ignored.
        for (DataView view : htmlFormat.getViews()) {
            if (view instanceof ChartDataView)
                return (ChartDataView) view;
        }

        return null;
    }
}
