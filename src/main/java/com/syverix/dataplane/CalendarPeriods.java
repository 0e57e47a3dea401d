/*
 * Turns the year, month, day, quarter and week numbers of a report row into a Calendar set to the
 * start of that period. It also maps each query time period to the jfreechart period class used to
 * plot it, and provides week-boundary and strict date-parsing helpers. calendarFromMatrixRow reads
 * one Matrix row and passes the values to buildCalendar, which throws InvalidDateColumnException
 * when the period needs a value that is missing. The week helpers work on clones of the caller's
 * calendar.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.InvalidDateColumnException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Calendar-related utilities for jfreechart
public class CalendarPeriods {
  private static final Logger log = LoggerFactory.getLogger(CalendarPeriods.class);

  /**
   * A column index of -1 means the column is absent, so its value is passed on as null. A present
   * column must hold an Integer, or the cast fails. buildCalendar decides whether a null is
   * allowed for the period.
   */
  public static Calendar calendarFromMatrixRow(TimeZone tz, QueryTimePeriod queryTimePeriod, Matrix matrix, int ri,
                                               int yearColumn, int monthColumn, int dayColumn, int quarterColumn, int weekColumn) throws InvalidDateColumnException {
    Integer yearVal = (yearColumn != -1) ? (Integer) matrix.getNumberValue(ri, yearColumn) : null;
    Integer monthVal = (monthColumn != -1) ? (Integer) matrix.getNumberValue(ri, monthColumn) : null;
    Integer dayVal = (dayColumn != -1) ? (Integer) matrix.getNumberValue(ri, dayColumn) : null;
    Integer quarterVal = (quarterColumn != -1) ? (Integer) matrix.getNumberValue(ri, quarterColumn) : null;
    Integer weekVal = (weekColumn != -1) ? (Integer) matrix.getNumberValue(ri, weekColumn) : null;

    return buildCalendar(tz, queryTimePeriod, yearVal, monthVal, dayVal, quarterVal, weekVal);
  }

  public static Calendar buildCalendar(TimeZone tz, QueryTimePeriod queryTimePeriod, Integer yearVal, Integer monthVal, Integer dayVal, Integer quarterVal, Integer weekVal) throws InvalidDateColumnException {
    Calendar cal = new GregorianCalendar();
    cal.setTimeZone(tz);
    // Clearing drops the current time a new GregorianCalendar starts with, so any field the switch
    // leaves unset falls back to its default, such as midnight or the first day of the month.
    cal.clear();

    // throwMissingColumn always throws, so the set below never unboxes a null. The same guard
    // protects each period's required value.
    if (yearVal == null)
      throwMissingColumn(queryTimePeriod, "year");
    cal.set(Calendar.YEAR, yearVal);

    switch (queryTimePeriod) {

      // DAY sets the day of month and then falls through into MONTH, so a daily period needs year,
      // month and day. MONTH on its own leaves the day at its cleared default of the first.
      case DAY:
        if (dayVal == null)
          throwMissingColumn(queryTimePeriod, "day");
        cal.set(Calendar.DAY_OF_MONTH, dayVal);

        // FALL THROUGH
      case MONTH:
        if (monthVal == null)
          throwMissingColumn(queryTimePeriod, "month");
        cal.set(Calendar.MONTH, monthVal - 1); // 0-indexed
        break;

      case QUARTER:
        if (quarterVal == null)
          throwMissingColumn(queryTimePeriod, "quarter");

        // For quarter 3 this gives (3 - 1) * 3 = 6, which is July.
        int month = (quarterVal - 1) * 3;
        // 0-indexed,
        // Quarter 1 = Jan, Feb, Mar = 0, 1, 2
        // Quarter 2 = Apr, May, Jun = 3, 4, 5
        // Quarter 3 = Jul, Aug, Sep etc..
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        break;

      case WEEK:
        if (weekVal == null)
          throwMissingColumn(queryTimePeriod, "week");

        // Weeks start on the calendar's first day of week
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        // The week number is interpreted by the rules of the calendar's default locale, such as
        // its first day of week. The same week number can therefore land on different days in
        // different locales.
        cal.set(Calendar.WEEK_OF_YEAR, weekVal);
        break;

      case YEAR:
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        break;

      default:
        AppUtil.invalidArgument("Unhandled queryTimePeriod: " + queryTimePeriod.toString());
    }

    return cal;
  }

  private static void throwMissingColumn(QueryTimePeriod queryTimePeriod, String columnName) throws InvalidDateColumnException {
    throw new InvalidDateColumnException("Column \"" + columnName + "\" must be supplied for reports with a time period of " + queryTimePeriod.toString());
  }

  public static Class periodClass(QueryTimePeriod queryTimePeriod) {
    switch (queryTimePeriod) {
      case DAY:
        return Day.class;
      case MONTH:
        return Month.class;
      case QUARTER:
        return Quarter.class;
      case YEAR:
        return Year.class;
      case WEEK:
        return Week.class;

      default:
        AppUtil.invalidArgument("Unhandled queryTimePeriod: " + queryTimePeriod.toString());
        return null;
    }
  }

  // Validate a Calendar day-of-week value and return its day number
  private static int mapCalendarDay(int calendarDay) {
    // Accepts only the seven Calendar day constants and returns them in the same Sunday-1 to
    // Saturday-7 numbering. Any other value throws.
    switch (calendarDay) {
      case Calendar.SUNDAY:
        return 1;
      case Calendar.MONDAY:
        return 2;
      case Calendar.TUESDAY:
        return 3;
      case Calendar.WEDNESDAY:
        return 4;
      case Calendar.THURSDAY:
        return 5;
      case Calendar.FRIDAY:
        return 6;
      case Calendar.SATURDAY:
        return 7;

      default:
        throw new RuntimeException("Cannot map unknown calendar day: " + calendarDay);
    }
  }

  // Convert Calendar first day of week to ISO day
  private static int firstDayToIsoDay(Calendar cal) {
    // Renumbers the first day of week in ISO order, Monday 1 to Sunday 7. An unknown value throws
    // IllegalArgumentException.
    switch (cal.getFirstDayOfWeek()) {
      case Calendar.MONDAY:
        return 1;
      case Calendar.TUESDAY:
        return 2;
      case Calendar.WEDNESDAY:
        return 3;
      case Calendar.THURSDAY:
        return 4;
      case Calendar.FRIDAY:
        return 5;
      case Calendar.SATURDAY:
        return 6;
      case Calendar.SUNDAY:
        return 7;

      default:
        throw new IllegalArgumentException("Invalid first day of week for calendar: " + cal.getFirstDayOfWeek());
    }
  }

  /**
   * Moves a copy back to the most recent first day of week, counting today if it is that day. With
   * Monday first (2) and a Wednesday (4), daysBack is 2. On a Sunday (1) the wrap branch gives 7 -
   * (2 - 1) = 6. The day count crosses month and year boundaries.
   */
  public static Calendar startOfWeek(Calendar cal) {
    Calendar ret = (Calendar) cal.clone();

    int calendarWeekday = ret.get(Calendar.DAY_OF_WEEK);
    int localWeekday = mapCalendarDay(calendarWeekday);
    int firstDay = mapCalendarDay(ret.getFirstDayOfWeek());
    int daysBack;

    if (firstDay > localWeekday) {
      daysBack = 7 - (firstDay - localWeekday);
    } else {
      daysBack = localWeekday - firstDay;
    }

    ret.add(Calendar.DAY_OF_WEEK, -daysBack);
    return ret;
  }

  public static Calendar endOfWeek(Calendar cal) {
    // Works on a clone so the caller's calendar is left unchanged.
    Calendar ret = (Calendar) cal.clone();
    ret.set(Calendar.DAY_OF_WEEK, firstDayToIsoDay(ret));
    return ret;
  }

  public static Date parseDate(String text, String dateFormat, TimeZone timezone, Locale locale) throws ParseException {
    // Parses in the given zone and locale, so text without a zone is read as local time there.
    // Text that does not match the pattern throws ParseException.
    SimpleDateFormat strictFormatter = new SimpleDateFormat(dateFormat, locale);
    strictFormatter.setCalendar(new GregorianCalendar(timezone, locale));
    strictFormatter.setLenient(false); // Input date text, 2013-02-31 will throw now
    return strictFormatter.parse(text);
  }
}
