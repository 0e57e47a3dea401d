/*
 * Static, valueless option under a caller-supplied key, rendered by LineOptionView. It passes true
 * to the base as its static flag and also marks each created option as a static control.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;

import java.util.ArrayList;

public class StaticLineOption extends ReportConfigOptionType
{
    private String optionKey;

    public StaticLineOption(String key)
    {
        super(true);
        optionKey = key;
    }

    @Override
    public String getOptionKey()
    {
        return optionKey;
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext ctx)
    {
        // Empty values and defaults, order 0, and no label or prompt keys.
        final ReportConfigOption option = new ReportConfigOption(
                ctx.getReportConfig(),      
                optionKey,
                new ArrayList<ReportConfigOptionValue>(),
                new ArrayList<String>(),
                0,
                null,
                null,
                "LineOptionView",
                CONFIG_ONLY);

        // Sets the flag on the created ReportConfigOption itself, separately from this type's
        // staticControl field.
        option.setStaticControl(true);
        return option;
    }
}
