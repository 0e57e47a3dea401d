/*
 * Indexer event of type EXTEND_HISTORY_INDEX, always enabled, carrying a flag that tells whether
 * to rebuild.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexerEventType;

public class ExtendHistoryIndexEvent extends IndexerEvent {
	private boolean rebuild;
	
	public ExtendHistoryIndexEvent(boolean rebuild) {
		super(IndexerEventType.EXTEND_HISTORY_INDEX);
		this.rebuild = rebuild;
	}
	
	public boolean isRebuild() {
		return this.rebuild;
	}
	
	
}
