/*
 * FilterChain whose doFilter does nothing, so processing ends after the calling filter.
 */
package com.syverix.dataplane;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class NoOpFilterChain implements FilterChain {
	public void doFilter(ServletRequest arg0, ServletResponse arg1) {
	}
}
