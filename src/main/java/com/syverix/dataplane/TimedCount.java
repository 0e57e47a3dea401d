/*
 * Count paired with a timestamp, both fixed at construction; the Date is not copied.
 */
package com.syverix.dataplane;

import java.util.Date;

public class TimedCount
{
	private int count;
	private Date timestamp;
	
	public TimedCount(int count,Date timestamp) {
		this.count=count;
		this.timestamp=timestamp;
	}

	public int getCount() {
		return count;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
