package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.util.SoyTemplate;

import java.util.Collection;

/**
 * The dashboard gadget view of a report: its data views, chart first, laid out
 * by a gadget soy template.
 */
public class ChartFirstLayout extends ChartTemplate {

	public ChartFirstLayout(SoyTemplate template, Collection<? extends DataView> views) {
		super(template, views);
	}

	@Override
	public ReportFormat getReportFormat() {
		return ReportFormat.HTML_GADGET;
	}
}
