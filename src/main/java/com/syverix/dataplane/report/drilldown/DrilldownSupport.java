/*
 * Names three drilldown support modes; the enum itself attaches no behaviour to them.
 */
package com.syverix.dataplane.report.drilldown;

public enum DrilldownSupport
{
	DISABLED,
	ENABLED,
	ENABLED_DEFERRED
}
