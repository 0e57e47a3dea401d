// Stand-in for the host's API (Jira): the exception of a REST call that needs a WebSudo (administrator re-authentication) session.
package com.atlassian.plugins.rest.common.sal.websudo;

public class WebSudoRequiredException extends RuntimeException {
    public WebSudoRequiredException(String message) {
        super(message);
    }
}
