package com.syverix.dataplane;

import com.atlassian.jira.web.ExecutingHttpRequest;

/**
 * RequestContextHelper
 * <p>
 *     Installs stub request and response objects as the ExecutingHttpRequest thread local value when none is set
 * </p>
 */
public class RequestContextHelper {

    /**
     * beginRequest(String contextPath)
     *
     * @param contextPath Context Path (base URL)
     * @return True whenever this method has set the ExecutingHttpRequest thread local value
     */
    public static boolean beginRequest(String contextPath) {
        // An existing request is left untouched. Call endRequest only when this returned true,
        // because endRequest clears whatever is set.
        if (ExecutingHttpRequest.get() != null) {
            return false;
        }

        StubHttpServletRequest2 request = new StubHttpServletRequest2(contextPath);
        StubHttpServletResponse2 response = new StubHttpServletResponse2();
        ExecutingHttpRequest.set(request, response);
        return true;
    }

    /**
     * endRequest(void)
     *
     * Reset the ExecutingHttpRequest thread local value
     */
    public static void endRequest() {
        ExecutingHttpRequest.set(null, null);
    }
}
