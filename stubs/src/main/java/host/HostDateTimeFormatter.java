// Stand-in for the host (Jira): the user-aware date/time formatter.
package host;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates for a user (their time zone and language) in a style: DATE
 * ({@code jira.lf.date.dmy}), COMPLETE ({@code jira.lf.date.complete}), RELATIVE ("Today" or
 * "Yesterday" and the time ({@code jira.lf.date.time}) for the last two days, else COMPLETE). The
 * formats are Jira's application properties.
 */
public class HostDateTimeFormatter implements DateTimeFormatter {
    private final ApplicationProperties applicationProperties;
    private final TimeZoneManager timeZoneManager;
    private final LocaleManager localeManager;
    private final ApplicationUser user;
    private final DateTimeStyle style;

    public HostDateTimeFormatter(ApplicationProperties applicationProperties, TimeZoneManager timeZoneManager,
                                 LocaleManager localeManager) {
        this(applicationProperties, timeZoneManager, localeManager, null, DateTimeStyle.COMPLETE);
    }

    private HostDateTimeFormatter(ApplicationProperties applicationProperties, TimeZoneManager timeZoneManager,
                                  LocaleManager localeManager, ApplicationUser user, DateTimeStyle style) {
        this.applicationProperties = applicationProperties;
        this.timeZoneManager = timeZoneManager;
        this.localeManager = localeManager;
        this.user = user;
        this.style = style;
    }

    @Override
    public DateTimeFormatter forUser(ApplicationUser user) {
        return new HostDateTimeFormatter(applicationProperties, timeZoneManager, localeManager, user, style);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new HostDateTimeFormatter(applicationProperties, timeZoneManager, localeManager, user, style);
    }

    @Override
    public String format(Date date) {
        if (date == null) {
            return null;
        }
        TimeZone zone = timeZoneManager.getTimeZoneforUser(user);
        switch (style) {
            case DATE:
                return format(date, "jira.lf.date.dmy", zone);
            case RELATIVE:
                LocalDate day = date.toInstant().atZone(zone.toZoneId()).toLocalDate();
                LocalDate today = LocalDate.now(zone.toZoneId());
                if (day.equals(today)) {
                    return "Today " + format(date, "jira.lf.date.time", zone);
                }
                if (day.equals(today.minusDays(1))) {
                    return "Yesterday " + format(date, "jira.lf.date.time", zone);
                }
                return format(date, "jira.lf.date.complete", zone);
            // Styles other than DATE and RELATIVE, such as TIME or the picker and ISO styles, all
            // take the complete pattern in this stub, unlike Jira, which gives each style its own
            // format; "Today" and "Yesterday" above are fixed English words here, where Jira
            // translates them for the user.
            default:
                return format(date, "jira.lf.date.complete", zone);
        }
    }

    private String format(Date date, String patternProperty, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(applicationProperties.getDefaultBackedString(patternProperty),
                localeManager.getLocaleFor(user));
        format.setTimeZone(zone);
        return format.format(date);
    }
}
