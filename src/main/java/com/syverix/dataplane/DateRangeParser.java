/*
 * Turns report date inputs into a ParsedDateRange, either from two explicit yyyy-MM-dd strings or
 * from a named relative period key. Relative periods are built by computeDateRange from the
 * current moment in the given time zone and locale. "Last" periods are first shifted back one unit
 * and then handled like the matching "this" period, and rolling periods are moved back a day, week
 * or month when the current period is excluded. computeEndDate reuses computeDateRange to fill in
 * a missing end date.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.UserVisibleInputFormatException;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ParsedDateRange;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class DateRangeParser {

    /**
     * Explicit dates are used when days is empty or equals the custom period key; any other days
     * value is treated as a relative period key. Both paths reject a start later than the end with
     * a localized user-visible error.
     */
    public static ParsedDateRange parseDateRange(String startDate, String endDate, String days,
                                                 String includeCurrentTimePeriod,
                                                 QueryTimePeriod nullEndDateDefaultTimePeriod,
                                                 TimeZone tz, Locale locale,
                                                 I18nResolver i18nResolver) throws UserVisibleInputFormatException {
        DateRange dateRange = new DateRange();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        // Parsing happens in the report's time zone and locale calendar, so the Date marks
        // midnight at the start of that day in that zone.
        dateFormat.setCalendar(new GregorianCalendar(tz, locale));
        // Non-lenient parsing rejects out-of-range parts such as a day 30 in February instead of
        // rolling them into the next month.
        dateFormat.setLenient(false);

        if (StringUtils.isEmpty(days) || days.equals("com.syverix.dataplane.timePeriod.custom")) {
            try {
                dateRange.setStart(dateFormat.parse(startDate));
            } catch (ParseException e) {
                throw new UserVisibleInputFormatException(
                        i18nResolver.getText("com.syverix.dataplane.error.invalidFromDate", startDate));
            }

            try {
                // An empty end date is not an error: it defaults to the end of the current day,
                // week, month, quarter or year, chosen by nullEndDateDefaultTimePeriod.
                if (StringUtils.isEmpty(endDate)) {
                    dateRange.setEnd(computeEndDate(nullEndDateDefaultTimePeriod,
                                                    includeCurrentTimePeriod, tz, locale));
                } else {
                    dateRange.setEnd(dateFormat.parse(endDate));
                }
            } catch (ParseException e) {
                throw new UserVisibleInputFormatException(
                        i18nResolver.getText("com.syverix.dataplane.error.invalidToDate", endDate));
            }
        } else
            dateRange = computeDateRange(days, includeCurrentTimePeriod, tz, locale);

        // Equal start and end dates pass, giving a one-day range.
        if (dateRange.getStart().after(dateRange.getEnd()))
            throw new UserVisibleInputFormatException(
                    i18nResolver.getText("com.syverix.dataplane.error.dateRange"));

        return new ParsedDateRange(dateRange.getStart(), dateRange.getEnd(), tz, locale,
                                   i18nResolver);
    }

    /**
     * Returns midnight-truncated start and end dates for a relative period key and throws
     * IllegalArgumentException for an unknown key. A non-empty includeCurrentTimePeriod counts as
     * "include"; null or empty means exclude.
     */
    public static DateRange computeDateRange(String timePeriodValue,
                                             String includeCurrentTimePeriod, TimeZone tz,
                                             Locale locale) {
        boolean includeCurrentPeriod = includeCurrentTimePeriod != null && !includeCurrentTimePeriod
                .isEmpty();

        // rolling periods end one unit earlier when the current one is not included
        int offset;

        // The offset is only read by the rolling periods below (7, 14 and 30 days, 4 weeks, 3 and
        // 12 months); calendar periods such as this or last week, month, quarter and year ignore
        // it.
        if (includeCurrentPeriod)
            offset = 0;
        else
            offset = -1;

        Calendar calendar = new GregorianCalendar(tz, locale);
        // Both calendars start at the current moment; the first becomes the range start and the
        // clone the range end.
        Calendar calendar2 = (Calendar) calendar.clone();

        // "last" periods move back one period and are then handled like the "this" periods
        if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.week")) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            calendar2.add(Calendar.WEEK_OF_YEAR, -1);
            timePeriodValue = "com.syverix.dataplane.timePeriod.this.week";
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.month")) {
            calendar.add(Calendar.MONTH, -1);
            calendar2.add(Calendar.MONTH, -1);
            timePeriodValue = "com.syverix.dataplane.timePeriod.this.month";
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.quarter")) {
            calendar.add(Calendar.MONTH, -3);
            calendar2.add(Calendar.MONTH, -3);
            timePeriodValue = "com.syverix.dataplane.timePeriod.this.quarter";
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.year")) {
            calendar.add(Calendar.YEAR, -1);
            calendar2.add(Calendar.YEAR, -1);
            timePeriodValue = "com.syverix.dataplane.timePeriod.this.year";
        }

        if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.this.week")) {
            calendar = CalendarPeriods.startOfWeek(calendar);
            // The end is derived from the already-moved start, so both ends fall in the same week.
            calendar2 = CalendarPeriods.endOfWeek(calendar);
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.this.month")) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            calendar2
                    .set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.this.quarter")) {
            // Integer division finds the quarter: for a current month index of 7, quarterIndex is
            // 2, the start moves to month 6 and the end to month 8, each then set to its first or
            // last day.
            int quarterIndex = calendar.get(Calendar.MONTH) / 3;
            calendar.set(Calendar.MONTH, quarterIndex * 3);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            calendar2.set(Calendar.MONTH, quarterIndex * 3 + 2);
            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.this.year")) {
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            calendar2.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.this.yearToDate")) {
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.7days")) {
            // With the current day included the range is today minus 6 through today, seven days;
            // excluded, it is today minus 7 through yesterday, still seven days.
            calendar.add(Calendar.DAY_OF_MONTH, -6 + offset);
            calendar2.add(Calendar.DAY_OF_MONTH, offset);
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.14days")) {
            calendar.add(Calendar.DAY_OF_MONTH, -13 + offset);
            calendar2.add(Calendar.DAY_OF_MONTH, offset);
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.30days")) {
            calendar.add(Calendar.DAY_OF_MONTH, -29 + offset);
            calendar2.add(Calendar.DAY_OF_MONTH, offset);
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.4weeks")) {
            // Spans four whole weeks: the week three back (four back when excluding) from its
            // start through the end of the current week (or the previous one).
            calendar.add(Calendar.WEEK_OF_YEAR, -3 + offset);
            calendar = CalendarPeriods.startOfWeek(calendar);
            calendar2.add(Calendar.WEEK_OF_YEAR, offset);
            calendar2 = CalendarPeriods.endOfWeek(calendar2);
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.3months")) {
            // Months are added before the day is set, so with the current month included the range
            // runs from the first day two months back through the last day of this month, three
            // full months.
            calendar.add(Calendar.MONTH, -2 + offset);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            calendar2.add(Calendar.MONTH, offset);
            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (timePeriodValue.equals("com.syverix.dataplane.timePeriod.last.12months")) {
            calendar.add(Calendar.MONTH, -11 + offset);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            calendar2.add(Calendar.MONTH, offset);
            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else
            throw new IllegalArgumentException("Invalid meta time period selected");

        // Truncation drops the time of day from both ends, so the end date marks the start of its
        // last day.
        return new DateRange(AppUtil.truncateDate(calendar).getTime(),
                             AppUtil.truncateDate(calendar2).getTime());
    }

    /**
     * Returns only the end of the current period of the given kind; includeCurrentTimePeriod is
     * passed through, but it does not change these calendar periods.
     */
    public static Date computeEndDate(QueryTimePeriod timePeriodType, String includeCurrentTimePeriod,
                                      TimeZone tz, Locale locale) {
        String endDaysSegment;

        switch (timePeriodType) {
            case DAY:
                // DAY needs no period lookup: the end is today at midnight.
                return AppUtil.truncateDate(new GregorianCalendar(tz, locale)).getTime();
            case WEEK:
                endDaysSegment = "com.syverix.dataplane.timePeriod.this.week";
                break;
            case QUARTER:
                endDaysSegment = "com.syverix.dataplane.timePeriod.this.quarter";
                break;
            case YEAR:
                endDaysSegment = "com.syverix.dataplane.timePeriod.this.year";
                break;
            // Any kind not listed above, including MONTH, falls back to the end of the current
            // month.
            default:
                endDaysSegment = "com.syverix.dataplane.timePeriod.this.month";
        }

        DateRange dateRange = computeDateRange(endDaysSegment, includeCurrentTimePeriod, tz, locale);
        return dateRange.getEnd();
    }
}
