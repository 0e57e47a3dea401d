/*
 * Builds the customizer script text option. Editing is allowed only when the context is advanced.
 * The rich editor view is used only when the config manager enables it and editing is allowed, and
 * a text area otherwise. Help text is attached when the instance has help enabled, and a
 * no-permission tooltip whenever editing is not allowed. The no-argument constructor uses key
 * "script" with help on.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;

import java.util.Arrays;

public class ScriptOption extends ReportConfigOptionType
{
    private String optionKey;
    private I18nKey labelKey;
    private boolean helpEnabled;

    public ScriptOption()
    {
        this("script", new I18nKey("com.syverix.dataplane.configoption.script"), true);
    }

    /**
     * Key and label are fixed per instance. helpEnabled decides whether help parameters are set on
     * each created option.
     */
    public ScriptOption(String optionKey, I18nKey labelKey, boolean helpEnabled)
    {
        super(false);
        this.optionKey = optionKey;
        this.labelKey = labelKey;
        this.helpEnabled = helpEnabled;
    }

    @Override
    public String getOptionKey()
    {
        return optionKey;
    }

    @Override
    public ReportConfigOption createOption(final ReportConfigContext ctx)
    {
        final boolean enabled = ctx.isAdvanced();
        boolean fancyEditor = ctx.getJiraContext().getConfigManager().isFancyEditorEnabled();
        // Without permission the rich editor is forced off. For example, advanced false with the
        // editor enabled still gives TextAreaView.
        if (!enabled)
        {
            fancyEditor = false;
        }

        // Create the option
        final ReportConfigOption option = new ReportConfigOption(
                ctx.getReportConfig(),
                getOptionKey(),
                null,
                Arrays.asList(),
                10,
                labelKey,
                new I18nKey("com.syverix.dataplane.configoption.script.emptyPrompt"),
                fancyEditor ? "EditorView" : "TextAreaView",
                CONFIG_ONLY,
                null,
                enabled,        // only allow editing if permitted
                false,
                null,
                null);

        if (helpEnabled)
        {
            // The URL is passed as the argument of the helpInfo message, so the help text embeds
            // it.
            final String scriptInfoUrl = AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-customizer-scripts");
            option.setStaticParameter("helpToggle", ctx.getI18nResolver().getText("com.syverix.dataplane.configoption.script.helpToggle"));
            option.setStaticParameter("helpInfo", ctx.getI18nResolver().getText("com.syverix.dataplane.configoption.script.helpInfo", scriptInfoUrl));
        }

        // The tooltip is set only for users who cannot edit, which is the same condition that made
        // the option read-only.
        if (!enabled)
        {
            option.setStaticParameter("tooltip", ctx.getI18nResolver().getText("com.syverix.dataplane.error.noPermissionToEditCustomizerScript"));
        }

        return option;
    }
}
