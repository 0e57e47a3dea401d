/*
 * Formats dates for the current user, taking the locale, time zone and Jira date-time formatter
 * from AppUserManager. The two absolute-date methods share formatWithPattern. It reads a pattern
 * from the i18n resolver and defers to Jira's own formatter only for non-English users who are
 * still on the built-in default pattern and have no override set. The other methods pick between
 * Jira's formatter and java.text formatters by style or by the user's language.
 */
package com.syverix.dataplane.util;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Handles date formatting in a user-aware manner.
 */
@Component
public class UserDateHelper {

    /**
     * Language code of the English locale. It is compared with the user's locale language to
     * choose a formatting path.
     */
    private static final String ENGLISH_LANGUAGE = new Locale("en").getLanguage();

    private AppUserManager userManager;
    private I18nResolver i18nResolver;

    public UserDateHelper(AppUserManager appUserManager,
                          @ComponentImport I18nResolver i18nResolver)
    {
        this.userManager = appUserManager;
        this.i18nResolver = i18nResolver;
    }

    public String formatDateForCurrentUser(Date d) {
        DateTimeFormatter formatter = userManager.getCurrentUserDateTimeFormatter();
        return formatter.format(d);
    }

    /**
     * Worked case: take a user whose language is not English, whose pattern key resolves to "MMM d
     * yyyy" and whose override key resolves to the key text itself. The code treats that last
     * result as no override set, so the user gets Jira's formatter with the given style. An
     * English user, or one whose pattern or override differs, gets a SimpleDateFormat built from
     * the resolved pattern.
     */
    private String formatWithPattern(Date d, String fallbackPattern, String patternKey, String overrideKey, DateTimeStyle style)
    {
        Locale locale = userManager.getCurrentUserLocale();
        String pattern = i18nResolver.getText(patternKey);
        if (!locale.getLanguage().equals(ENGLISH_LANGUAGE) && pattern.equals(fallbackPattern))
        {
            // Non-English users still on the default pattern get the Jira user formatter instead.
            // However, if the admin explicitly sets the override, use it even for non-English users.
            String override = i18nResolver.getText(overrideKey);
            if (override.equals(overrideKey))
            {
                DateTimeFormatter formatter = userManager.getCurrentUserDateTimeFormatter().withStyle(style);
                return formatter.format(d);
            }
        }
        // A new SimpleDateFormat is created on each call, so no instance is shared between
        // threads. It uses the user's locale and time zone rather than the JVM defaults.
        SimpleDateFormat createdFormatter = new SimpleDateFormat(pattern, userManager.getCurrentUserLocale());
        createdFormatter.setTimeZone(userManager.getCurrentUserTimeZone());
        return createdFormatter.format(d);
    }

    public String formatAbsoluteDateForCurrentUser(Date d) {
        return formatWithPattern(d, "MMM d yyyy", "com.syverix.dataplane.date.dayMonthYearPattern",
                "com.syverix.dataplane.date.dayMonthYearPattern.override", DateTimeStyle.DATE);
    }

    public String formatAbsoluteDateTimeForCurrentUser(Date d) {
        return formatWithPattern(d, "MMM d yyyy, h:mm a", "com.syverix.dataplane.date.dayMonthYearTimePattern",
                "com.syverix.dataplane.date.dayMonthYearTimePattern.override", DateTimeStyle.COMPLETE);
    }

    public String formatJavaLongDateTimeForCurrentUser(Date d) {
        DateFormat createdFormatter =
                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
                        userManager.getCurrentUserLocale());
        createdFormatter.setTimeZone(userManager.getCurrentUserTimeZone());
        return createdFormatter.format(d);
    }

    public String formatShortDateWithTimeForCurrentUser(Date d)
    {
        Locale locale = userManager.getCurrentUserLocale();

        // English users get Jira's relative style. Other users get a medium date with a short
        // time, in their own locale and time zone.
        if (locale.getLanguage().equals(ENGLISH_LANGUAGE))
        {
            DateTimeFormatter formatter = userManager.getCurrentUserDateTimeFormatter().withStyle(
                    DateTimeStyle.RELATIVE);
            return formatter.format(d);
        }
        else
        {
            DateFormat createdFormatter =
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                            locale);
            createdFormatter.setTimeZone(userManager.getCurrentUserTimeZone());
            return createdFormatter.format(d);
        }
    }

    public String formatTimeForCurrentUser(Date d)
    {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, userManager.getCurrentUserLocale());
        return formatter.format(d);
    }
}
