// Stand-in for the host's API (Jira): a user-aware date/time formatter.
package com.atlassian.jira.datetime;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public interface DateTimeFormatter {
    DateTimeFormatter forUser(ApplicationUser user);

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);
}
