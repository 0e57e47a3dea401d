/*
 * Contract for objects that can supply a single ApplicationMessage on request.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.ApplicationMessage;

public interface MessageProvider {
	ApplicationMessage getApplicationMessage();
}
