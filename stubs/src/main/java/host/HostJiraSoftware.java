// Stand-in for the host (Jira): Jira Software's boards and sprints, read from the add-on's tables.
package host;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.model.validation.ErrorCollection;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.RapidViewQueryService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The Jira Software services the plug-in reaches through the add-on's class loader, on the add-on's
 * tables: the boards of {@code AO_60DB71_RAPIDVIEW}, whose issues are those of their saved filter
 * ({@code searchrequest}); the sprints of {@code AO_60DB71_SPRINT}, future until STARTED, active
 * until CLOSED, their dates kept as epoch milliseconds.
 */
public class HostJiraSoftware implements RapidViewService, RapidViewQueryService, SprintService {
    /** The add-on's plug-in key. */
    static final String KEY = "com.pyxis.greenhopper.jira";
    private final HostTables tables;

    HostJiraSoftware(HostTables tables) {
        this.tables = tables;
    }

    /**
     * The user argument is ignored in this stub, so every board in the table is returned; in Jira
     * Software this call returns only the boards the user is allowed to see.
     */
    @Override
    public ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user) {
        return new ServiceOutcome<>(tables.query("SELECT \"ID\", \"NAME\", \"SAVED_FILTER_ID\" FROM \"AO_60DB71_RAPIDVIEW\" ORDER BY \"ID\"",
                rs -> new RapidView(HostTables.getLong(rs, "ID"), rs.getString("NAME"), HostTables.getLong(rs, "SAVED_FILTER_ID"))),
                new ErrorCollection());
    }

    @Override
    public ServiceOutcome<Query> getPlanModeIssuesQuery(ApplicationUser user, RapidView rapidView) {
        ErrorCollection errors = new ErrorCollection();
        String jql = tables.queryOne("SELECT reqcontent FROM searchrequest WHERE id = ?", rs -> rs.getString(1), rapidView.getSavedFilterId());
        if (jql == null) {
            errors.addErrorMessage("The filter of " + rapidView + " does not exist");
            return new ServiceOutcome<>(null, errors);
        }
        try {
            return new ServiceOutcome<>(HostJqlParser.parse(jql), errors);
        } catch (HostJqlParser.ParseException e) {
            errors.addErrorMessage("The filter of " + rapidView + ": " + e.getMessage());
            return new ServiceOutcome<>(null, errors);
        }
    }

    @Override
    public ServiceOutcome<Collection<Sprint>> findSprintsByName(ApplicationUser user, String name, int maxResults, boolean excludeCompleted) {
        List<Sprint> sprints = new ArrayList<>(tables.query("SELECT * FROM \"AO_60DB71_SPRINT\" WHERE strpos(lower(\"NAME\"), lower(?)) > 0"
                + (excludeCompleted ? " AND NOT \"CLOSED\"" : "") + " ORDER BY \"ID\" LIMIT ?", HostJiraSoftware::sprint, name, maxResults));
        return new ServiceOutcome<>(sprints, new ErrorCollection());
    }

    private static Sprint sprint(ResultSet rs) throws SQLException {
        Sprint.State state = rs.getBoolean("CLOSED") ? Sprint.State.CLOSED : rs.getBoolean("STARTED") ? Sprint.State.ACTIVE : Sprint.State.FUTURE;
        return new Sprint(HostTables.getLong(rs, "ID"), HostTables.getLong(rs, "RAPID_VIEW_ID"), state, rs.getString("NAME"), date(rs, "START_DATE"),
                date(rs, "END_DATE"), date(rs, "COMPLETE_DATE"), HostTables.getLong(rs, "SEQUENCE"));
    }

    private static DateTime date(ResultSet rs, String column) throws SQLException {
        Long millis = HostTables.getLong(rs, column);
        return millis == null ? null : new DateTime(millis.longValue());
    }
}
