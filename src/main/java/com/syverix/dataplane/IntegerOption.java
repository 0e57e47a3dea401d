/*
 * Free integer-entry option whose key, label, empty prompt and prompt arguments all come from the
 * constructor; the prompt is turned into localized text each time the option is created.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;

public class IntegerOption extends ReportConfigOptionType
{
	private String optionKey;
	private I18nKey labelKey;
    private I18nKey emptyPromptKey;
	/**
	 * Arguments formatted into the empty prompt text; MAX_CATEGORIES_OPTION passes {20}.
	 */
	private Serializable[] messageArgs;

	public IntegerOption(String optionKey, I18nKey labelKey, I18nKey emptyPromptKey, Serializable[] messageArgs)
	{
		super(false);
		this.optionKey = optionKey;
		this.labelKey = labelKey;
        this.emptyPromptKey = emptyPromptKey;
		this.messageArgs = messageArgs;
	}

	@Override
	public String getOptionKey()
    {
		return optionKey;
	}

	@Override
    public ReportConfigOption createOption(final ReportConfigContext ctx)
    {
        // The resolved text, not the key, is wrapped in a new I18nKey. A null emptyPromptKey
        // throws NullPointerException here.
        final I18nKey emptyPromptKey1 = new I18nKey(ctx.getI18nResolver().getText(emptyPromptKey.getKey(),messageArgs));

		// Create the option
		return new ReportConfigOption(
			ctx.getReportConfig(),
			optionKey,
			null,
			"",
			10,
			labelKey,
			emptyPromptKey1,
			"IntegerOptionView",
			CONFIG_ONLY);
	}
}
