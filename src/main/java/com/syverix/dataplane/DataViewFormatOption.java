/*
 * Builds the chart format option from the HTML view of the report config. Each format of the
 * configured type becomes a choice with a translated tooltip, and the view's current format for
 * that type is the default. When the type has no formats, no option is produced.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataViewFormatOption extends ReportConfigOptionType {
    private I18nKey label;
    private String formatType;

    public DataViewFormatOption(I18nKey label, String formatType) {
        super(false);
        this.label = label;
        this.formatType = formatType;
    }

    @Override
    public String getOptionKey() {
        return "reportChartFormat";
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        ReportConfigs definition = context.getReportConfig();
        ReportView view = definition.findFormat(ReportFormat.HTML);
        // The default is read before the choices are built, from the single format the view
        // reports for formatType.
        String defaultValue = view.getFormat(formatType).getKey();

        List<ReportConfigOptionValue> values = new ArrayList<>();
        for (DataViewFormat viewFormat : view.getFormats(formatType)) {
            // Tooltip keys are built per format: a format key x looks up
            // com.syverix.dataplane.reportConfig.dataViewFormat.x.tooltip.
            values.add(new ReportConfigOptionValue(viewFormat.getKey(),
                    context.getI18nResolver().getText("com.syverix.dataplane.reportConfig.dataViewFormat." + viewFormat.getKey() + ".tooltip")));
        }

        // Null is returned instead of an option with no choices.
        if (values.size() == 0) {
            return null;
        }

        Map<String, Object> dependentParams = new HashMap<>();

        return new ReportConfigOption(definition, getOptionKey(), values, defaultValue, 10, label, null,
				"DataViewFormatAndValuesTypeOptionView", CONFIG_ONLY, null, dependentParams);
    }
}
