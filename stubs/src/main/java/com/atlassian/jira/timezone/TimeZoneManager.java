// Stand-in for the host's API (Jira): the time zone manager.
package com.atlassian.jira.timezone;

import com.atlassian.jira.user.ApplicationUser;
import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getTimeZoneforUser(ApplicationUser user);
}
