package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.Calendar;
import java.util.Date;

/**
 * Date range for a report.
 */
@GroovySandboxAccessible
public class ReportDateRange {
    private QueryTimePeriod timePeriod;
    private Calendar fromCal;
    private Calendar toCal;

    /**
     * Both calendars are read once, here. A null range fails at once, while a null calendar fails
     * only when a getter uses it.
     */
    public ReportDateRange(ParsedDateRange dateRange, QueryTimePeriod timePeriod) {
        this.timePeriod = timePeriod;
        this.fromCal = dateRange.getDateFromCal();
        this.toCal = dateRange.getDateToCal();
    }

    /**
     * @return time period of the date range
     */
    public QueryTimePeriod getTimePeriod() {
        return timePeriod;
    }

    /**
     * @return start date
     */
    public Date getFromDate() {
        return fromCal.getTime();
    }

    /**
     * @return start year as integer
     */
    public int getFromYear() {
        return fromCal.get(Calendar.YEAR);
    }

    /**
     * @return start month as integer (January is 1, February is 2, etc.)
     */
    public int getFromMonth() {
        // Calendar.MONTH is zero-based, hence the +1.
        return fromCal.get(Calendar.MONTH) + 1;
    }

    /**
     * @return start day as integer (starts at 1)
     */
    public int getFromDay() {
        return fromCal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return start week within the year
     */
    public int getFromWeek() {
        // WEEK_OF_YEAR follows the calendar's first-day-of-week and minimal-days rules, so a
        // late-December date can report week 1.
        return fromCal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * @return start quarter (1-4) within the year
     */
    public int getFromQuarter() {
        // MONTH runs 0 to 11, so dividing by 3 yields 0 to 3. For example, May (4) gives 4 / 3 + 1
        // = 2.
        return (fromCal.get(Calendar.MONTH) / 3) + 1;
    }

    /**
     * @return end date
     */
    public Date getToDate() {
        return toCal.getTime();
    }

    /**
     * @return end year as integer
     */
    public int getToYear() {
        return toCal.get(Calendar.YEAR);
    }

    /**
     * @return end month as integer (January is 1, February is 2, etc.)
     */
    public int getToMonth() {
        return toCal.get(Calendar.MONTH) + 1;
    }

    /**
     * @return end day as integer (starts at 1)
     */
    public int getToDay() {
        return toCal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return end week within the year
     */
    public int getToWeek() {
        return toCal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * @return end quarter (1-4) within the year
     */
    public int getToQuarter() {
        // Same arithmetic as getFromQuarter: 0-based month divided by 3, plus 1.
        return (toCal.get(Calendar.MONTH) / 3) + 1;
    }
}
