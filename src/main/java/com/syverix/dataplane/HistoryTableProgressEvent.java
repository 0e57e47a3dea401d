/*
 * Progress event for the history table carrying a percentage, processed and total counts, and a
 * stage number.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexerEventType;

public class HistoryTableProgressEvent extends IndexerEvent {
	private double percent;
	private long processed;
	private long total;
	private int stage;
	
	/**
	 * enabled is unboxed for the base constructor, so passing null throws NullPointerException.
	 */
	public HistoryTableProgressEvent(Boolean enabled, double percent, long processed, long total, int stage) {
		super(IndexerEventType.NOTIFY_HISTORY_TABLE_PROGRESS, enabled);
		this.percent = percent;
		this.processed = processed;
		this.total = total;
		this.stage = stage;
	}
	
	public double getPercent() {
		return percent;
	}
	
	public long getProcessed() {
		return processed;
	}
	
	public long getTotal() {
		return total;
	}
	
	public int getStage() {
		return stage;
	}
	
	@Override
	public String toString() {
		// Shows only type, enabled and percent, the last with three decimals: 42.5 prints as
		// 42.500%.
		return this.getType().toString() + "(" + this.isEnabled() + ", " + String.format("%02.3f%%", percent) + ")";
	}

}
