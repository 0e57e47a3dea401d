/*
 * Builds a text-entry option with an empty default, whose description is rendered from a message
 * key and arguments when the option is created.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;

public class TextConfigOption extends ReportConfigOptionType {
    private String name;
    private I18nKey label;
    private I18nKey descriptionKey;
    private Serializable[] messageArgs;

    public TextConfigOption(String name, I18nKey label, I18nKey descriptionKey) {
        // No message arguments by default.
        this(name, label, descriptionKey, new Serializable[] {});
    }

    public TextConfigOption(String name, I18nKey label,
            I18nKey descriptionKey, Serializable[] messageArgs) {
        super(false);

        this.name = name;
        this.label = label;
        this.descriptionKey = descriptionKey;
        this.messageArgs = messageArgs;
    }

    @Override
    public String getOptionKey() {
        return this.name;
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        // The description text is resolved now, with messageArgs, and the finished text is wrapped
        // in a new I18nKey as if it were a key.
        I18nKey description = new I18nKey(context.getI18nResolver().getText(
                this.descriptionKey.getKey(), messageArgs));

        // No values and an empty-string default are passed.
        return new ReportConfigOption(context.getReportConfig(), this.name,
                null, "", 10, this.label, description, "TextOptionView",
                CONFIG_ONLY);
    }
}
