/*
 * Defines the "jql" option, a free-text entry whose values are checked on the server through the
 * context's super bar provider. createOption attaches a JQL autocompletion script when its URL
 * resolves, and points the option's server-side URL at the provider for this report config's key.
 * validateServerSideOption passes an entered value to that same provider, wrapped with the context
 * and option. getJqlValues separately turns a list of raw values into one JQL string through
 * JqlFilterUtils.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.superbar.SuperBarSelect2Provider;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JqlOption extends ReportConfigOptionType
{
	private static final Logger LOG = LoggerFactory.getLogger(JqlOption.class);

	public JqlOption()
	{
		super(false);
	}

	@Override
	public String getOptionKey()
    {
		return "jql";
	}

	@Override
	public ReportConfigOption createOption(final ReportConfigContext ctx)
    {
		// add the resource for jql autocompletion
		String resourceModuleKey = "jira.webresources:jqlautocomplete";
		// The URL is requested in a mode meant to also work off the request thread. A null result
		// leaves the option's resource list null instead of a list holding null.
		String resourceUrl = ctx.getWebResourceUrlProvider().getStaticPluginResourceUrl(resourceModuleKey, "JQLAutoComplete.js",
				ctx.getJiraContext().getAppUtil().getRelativeUrlModeForPossibleBackgroundThread());

		// create the option
		final List<ReportConfigOptionValue> values = new ArrayList<ReportConfigOptionValue>();
        final SuperBarSelect2Provider sbProvider = ctx.getSuperBarProvider();
        final ConfigKey configKey = new ConfigKey(ctx.getReportConfig().getKey());
        final ReportConfigOption option = new ReportConfigOption(
       		 ctx.getReportConfig(),
       		getOptionKey(),
			 values,
			 Arrays.asList(),
			 10,
			 new I18nKey("com.syverix.dataplane.configoption.jql"),
			 new I18nKey("com.syverix.dataplane.configoption.jql.emptyPrompt"),
			 "JqlView",
			 CONFIG_ONLY,
			 resourceUrl == null ? null : Arrays.asList(resourceUrl),
			 true,		// allow text value
			 true,		// configurable
			 new I18nKey("com.syverix.dataplane.pleaseSpecifyAJQLQuery"),		// invalid server side message
			 null
        );

        // Server-side validation is switched on only after construction, and the URL is keyed by
        // this report config's key.
        option.setServerSideValidation(true);
        option.setServerSideUrl(sbProvider.getServerSideUrl(configKey));

		return option;
	}

	/**
	 * The whole input list is parsed into one spec, so the result always holds exactly one JQL
	 * string whatever the input size.
	 */
	public List<String> getJqlValues(List<String> jqlValueList, ReportParameters parameters, RapidViewIndex rapidViewIndex)
	{
		// Build the JQL from the parsed filter spec.
		final JqlFilterUtils.FilterSpec spec = JqlFilterUtils.parseSpec(jqlValueList);
		final List<String> jqlValues = new ArrayList<String>();
		jqlValues.add(JqlFilterUtils.buildJql(spec, rapidViewIndex));
		return jqlValues;
	}

	@Override
	public ReportConfigOptionValue validateServerSideOption(ReportConfigContext ctx, ReportConfigOption option, String value)
	{
        // Bundles the context and the option so the provider validates the value against this
        // particular option.
        final ConfigOptionContext configOptionContext = new ConfigOptionContext(ctx, option);
        final SuperBarSelect2Provider sbProvider = ctx.getSuperBarProvider();
        return sbProvider.validateServerSideOption(configOptionContext, value);
    }
}
