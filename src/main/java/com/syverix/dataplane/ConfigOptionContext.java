/*
 * Bundles a report configuration context with one report config option, both set at construction,
 * as an OptionContext.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;

public class ConfigOptionContext implements OptionContext
{
	private ReportConfigContext context;
	private ReportConfigOption option;

	public ConfigOptionContext(ReportConfigContext context, ReportConfigOption option)
	{
		this.context = context;
		this.option = option;
	}

	public ReportConfigContext getContext()
	{
		return context;
	}
}
