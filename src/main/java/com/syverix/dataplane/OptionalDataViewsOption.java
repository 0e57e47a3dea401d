/*
 * Offers as a multi-select each data view of the report's HTML format that is currently disabled,
 * with every offered view preselected as a default. Returns null when the report config has no
 * HTML format.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

public class OptionalDataViewsOption extends ReportConfigOptionType
{
	public OptionalDataViewsOption()
	{
		super(false);
	}

	@Override
	public String getOptionKey()
	{
		return "optionalDataViews";
	}

    @Override
    public ReportConfigOption createOption(final ReportConfigContext ctx)
    {
        // Offer the data views of the HTML report that are not enabled.
    	final ReportView reportView = ctx.getReportConfig().findFormat(ReportFormat.HTML);
    	final I18nResolver i18nResolver = ctx.getI18nResolver();

    	if (reportView == null)
    	{
    		return null;
    	}
		final List<ReportConfigOptionValue> values = new ArrayList<ReportConfigOptionValue>();
    	final List<String> defaultValues = new ArrayList<String>();
    	// Each disabled view adds both a value, its name with a localized label, and a matching
    	// default, so the two lists always line up. Enabled views are left out. If all views are
    	// enabled, the option is still created with empty lists.
    	for (DataView content : reportView.getViews())
    	{
    		if (!content.isEnabled())
    		{
    			values.add(new ReportConfigOptionValue(content.getName(), i18nResolver.getText(content.getLabelKey().getKey())));
    			defaultValues.add(content.getName());
    		}
    	}

        // Create the option
        return new ReportConfigOption(
            ctx.getReportConfig(),
            getOptionKey(),
            values,
            defaultValues,
            8,
            new I18nKey("com.syverix.dataplane.configoption.optionalDataViews"),
            new I18nKey("com.syverix.dataplane.configoption.select.emptyPrompt"),
            "AdvancedMultiSelectOptionView",
            CONFIG_ONLY);
    }
}
