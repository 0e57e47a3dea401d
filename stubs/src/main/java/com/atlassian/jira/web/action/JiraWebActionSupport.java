// Stand-in for the host's API (Jira): base class of the webwork actions of Jira and its plug-ins.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class JiraWebActionSupport {
    /** The HTTP request the action serves: the one executing on the thread that created the action. */
    protected HttpServletRequest request = ExecutingHttpRequest.get();

    private final List<String> errorMessages = new ArrayList<>();

    public JiraWebActionSupport() {
    }

    protected String doExecute() throws Exception {
        return "success";
    }

    protected void doValidation() {
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public Locale getLocale() {
        return ComponentAccessor.getJiraAuthenticationContext().getLocale();
    }

    /** The path with the web application's context path in front (the path alone when no request is served). */
    public String insertContextPath(String path) {
        if (request == null) {
            return path;
        }
        return request.getContextPath() + (path == null ? "" : path);
    }

    public String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
