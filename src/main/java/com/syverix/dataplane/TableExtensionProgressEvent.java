/*
 * Progress event of type NOTIFY_HISTORY_TABLE_EXTENSION_PROGRESS carrying only a percentage, which
 * toString shows with three decimals, so 12.5 prints as 12.500%.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexerEventType;

public class TableExtensionProgressEvent extends IndexerEvent {
	private double percent;
	public TableExtensionProgressEvent(boolean enabled, double percent) {
		super(IndexerEventType.NOTIFY_HISTORY_TABLE_EXTENSION_PROGRESS, enabled);
		this.percent = percent;
	}
	
	public double getPercent() {
		return percent;
	}
	
	@Override
	public String toString() {
		return this.getType().toString() + "(" + this.isEnabled() + ", " + String.format("%02.3f%%", percent) + ")";
	}
}
