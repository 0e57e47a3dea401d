// Stand-in for the host's API (Jira): the HTTP request (and response) the current thread is serving.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return REQUEST.get();
    }

    /**
     * The response is stored, but this stub has no getter for it, unlike Jira, whose class also
     * returns the response.
     */
    public static void set(HttpServletRequest request, HttpServletResponse response) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
        if (response == null) {
            RESPONSE.remove();
        } else {
            RESPONSE.set(response);
        }
    }
}
