/*
 * Lets callers stamp a version and update time on a keyed object.
 */
package com.syverix.dataplane;

import java.util.Date;

public interface Revisable {
	void setVersion(Long version);
	void setUpdated(Date updated);
	public String getKey();
}
