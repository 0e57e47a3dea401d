package com.syverix.dataplane.chart.jfreechart.axes;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.data.time.RegularTimePeriod;

/**
 * A date axis for report periods: its tick labels use the report's date format
 * in the user's time zone and locale. Subclasses align the ticks to periods the
 * standard axis does not know (weeks, quarters).
 */
public class EnhancedDateAxis extends DateAxis {

    private static final long serialVersionUID = 40019283746512L;

    public EnhancedDateAxis(String label, TimeZone zone, Locale locale, DateFormat dateFormat) {
        super(label, zone, locale);
        setDateFormatOverride(dateFormat);
    }

    /**
     * @return a calendar in the axis' time zone and locale
     */
    protected Calendar createCalendar() {
        return Calendar.getInstance(getTimeZone(), getLocale());
    }

    /**
     * Returns the date of a period at which a tick is placed, following the axis' tick mark position.
     *
     * @param period the period
     * @return the tick date
     */
    protected Date dateForPosition(RegularTimePeriod period) {
        Calendar calendar = createCalendar();
        DateTickMarkPosition position = getTickMarkPosition();
        if (position == DateTickMarkPosition.MIDDLE) {
            return new Date(period.getMiddleMillisecond(calendar));
        } else if (position == DateTickMarkPosition.END) {
            return new Date(period.getLastMillisecond(calendar));
        }
        return new Date(period.getFirstMillisecond(calendar));
    }
}
