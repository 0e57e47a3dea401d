// Stand-in for the host (Jira): an issue status.
package host;

import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.I18nHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A row of {@code issuestatus}, with its status category. */
public class HostStatus extends HostIssueConstant implements Status {
    private final HostStatusCategory statusCategory;

    HostStatus(ResultSet rs, HostStatusCategory statusCategory, HostTranslationManager translations) throws SQLException {
        super("issuestatus", rs, translations);
        this.statusCategory = statusCategory;
    }

    public HostStatusCategory getStatusCategory() {
        return statusCategory;
    }

    @Override
    public SimpleStatus getSimpleStatus(I18nHelper i18nHelper) {
        return new HostSimpleStatus(this, i18nHelper);
    }

    /** The plain view of a status that the status lozenge template reads. */
    public static class HostSimpleStatus implements SimpleStatus {
        private final HostStatus status;
        private final I18nHelper i18nHelper;

        HostSimpleStatus(HostStatus status, I18nHelper i18nHelper) {
            this.status = status;
            this.i18nHelper = i18nHelper;
        }

        public String getId() {
            return status.getId();
        }

        public String getName() {
            return status.getName();
        }

        public String getDescription() {
            return status.getDescription();
        }

        public String getIconUrl() {
            return status.getIconUrl();
        }

        public String getStatusCategoryKey() {
            return status.statusCategory == null ? null : status.statusCategory.getKey();
        }

        public String getStatusCategoryName() {
            return status.statusCategory == null ? null : status.statusCategory.getTranslatedName(i18nHelper);
        }

        public String getStatusCategoryColorName() {
            return status.statusCategory == null ? null : status.statusCategory.getColorName();
        }
    }
}
