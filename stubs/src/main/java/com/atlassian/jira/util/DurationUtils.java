// Stand-in for the host's API (Jira): the formatter of durations (in seconds) for display.
package com.atlassian.jira.util;

import java.util.Locale;

public interface DurationUtils {
    String getFormattedDuration(Long duration);

    String getFormattedDuration(Long duration, Locale locale);

    String getShortFormattedDuration(Long duration);

    String getShortFormattedDuration(Long duration, Locale locale);
}
