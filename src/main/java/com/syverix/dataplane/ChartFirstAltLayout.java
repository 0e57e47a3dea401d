package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.util.SoyTemplate;

import java.util.Collection;

/**
 * The wallboard gadget view of a report: the gadget layout, chart first, with
 * charts drawn in the dark wallboard theme.
 */
public class ChartFirstAltLayout extends ChartTemplate {

	public ChartFirstAltLayout(SoyTemplate template, Collection<? extends DataView> views) {
		super(template, views);
	}

	@Override
	public ReportFormat getReportFormat() {
		return ReportFormat.HTML_GADGET_WALLBOARD;
	}
}
