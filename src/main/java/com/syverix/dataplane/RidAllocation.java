package com.syverix.dataplane;

import java.sql.Timestamp;

/**
 * A row of the artrid table: the block of report row ids (rids) a cluster node uses, and when it took it.
 */
public class RidAllocation {

	/** Id of the row, null until the row is stored (the id column is a sequence). */
	private Long id;
	private String nodeName;
	private int ridBlock;
	private Timestamp timestamp;

	public RidAllocation(long id, String nodeName, int ridBlock, Timestamp timestamp) {
		this(nodeName, ridBlock, timestamp);
		this.id = id;
	}

	public RidAllocation(String nodeName, int ridBlock, Timestamp timestamp) {
		this.nodeName = nodeName;
		this.ridBlock = ridBlock;
		this.timestamp = timestamp;
	}

	public Long getId() {
		return id;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getNodeId() {
		return nodeName;
	}

	public int getRidBlock() {
		return ridBlock;
	}

	public int getRid() {
		return ridBlock;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}
}
