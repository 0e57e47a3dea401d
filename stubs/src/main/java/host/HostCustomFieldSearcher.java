// Stand-in for the host (Jira): a custom field searcher.
package host;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.DateRangeSearcher;
import com.atlassian.jira.issue.customfields.searchers.DateTimeRangeSearcher;
import com.atlassian.jira.issue.customfields.searchers.ExactNumberSearcher;
import com.atlassian.jira.issue.customfields.searchers.NumberRangeSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/**
 * The searcher of a custom field, by its key ({@code customfield.customfieldsearcherkey}, e.g.
 * {@code com.atlassian.jira.plugin.system.customfieldtypes:numberrange}): the number and date
 * searchers are of their searcher types. The stand-in's searchers offer no statistics.
 */
public class HostCustomFieldSearcher implements CustomFieldSearcher {
    private final String key;

    HostCustomFieldSearcher(String key) {
        this.key = key;
    }

    /** The searcher with the key, or null for none. */
    static HostCustomFieldSearcher forKey(String key) {
        if (key == null) {
            return null;
        }
        switch (key.substring(key.indexOf(':') + 1)) {
            case "exactnumber":
                return new ExactNumber(key);
            case "numberrange":
                return new NumberRange(key);
            case "daterange":
                return new DateRange(key);
            case "datetimerange":
                return new DateTimeRange(key);
            default:
                return new HostCustomFieldSearcher(key);
        }
    }

    public String getKey() {
        return key;
    }

    /** The searcher's module descriptor renders statistics, which the stand-in's searchers do not offer. */
    @Override
    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        throw new UnsupportedOperationException("CustomFieldSearcher.getDescriptor: not in the stand-in yet");
    }

    @Override
    public String toString() {
        return key;
    }

    static final class ExactNumber extends HostCustomFieldSearcher implements ExactNumberSearcher {
        ExactNumber(String key) {
            super(key);
        }
    }

    static final class NumberRange extends HostCustomFieldSearcher implements NumberRangeSearcher {
        NumberRange(String key) {
            super(key);
        }
    }

    static final class DateRange extends HostCustomFieldSearcher implements DateRangeSearcher {
        DateRange(String key) {
            super(key);
        }
    }

    static final class DateTimeRange extends HostCustomFieldSearcher implements DateTimeRangeSearcher {
        DateTimeRange(String key) {
            super(key);
        }
    }
}
