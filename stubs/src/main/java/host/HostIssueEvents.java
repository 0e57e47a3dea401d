// Stand-in for the host (Jira): the host's HTTP endpoint that fires an issue event.
package host;

import com.atlassian.jira.event.type.EventType;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code POST /host/issue-event?issueId=<id>&type=<created|updated|deleted|event type id>}: fires
 * the issue event Jira sends when a user creates, edits or deletes the issue, after the issue's
 * rows have been changed in the host's tables ({@link JiraHost.Handle#fireIssueEvent}).
 */
public class HostIssueEvents extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(HostIssueEvents.class);
    private final JiraHost.Handle host;

    HostIssueEvents(JiraHost.Handle host) {
        this.host = host;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Long issueId;
        Long eventTypeId;
        try {
            issueId = Long.valueOf(request.getParameter("issueId"));
            eventTypeId = eventTypeId(request.getParameter("type"));
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected issueId=<id>&type=<created|updated|deleted|event type id>");
            return;
        }
        log.info("Firing issue event {} for issue {}", eventTypeId, issueId);
        host.fireIssueEvent(issueId, eventTypeId);
        response.setContentType("text/plain");
        response.getWriter().println("Fired event " + eventTypeId + " for issue " + issueId);
    }

    private static Long eventTypeId(String type) {
        if ("created".equals(type)) {
            return EventType.ISSUE_CREATED_ID;
        }
        if ("updated".equals(type)) {
            return EventType.ISSUE_UPDATED_ID;
        }
        if ("deleted".equals(type)) {
            return EventType.ISSUE_DELETED_ID;
        }
        return Long.valueOf(type);
    }
}
