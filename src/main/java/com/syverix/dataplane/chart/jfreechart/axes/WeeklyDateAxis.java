package com.syverix.dataplane.chart.jfreechart.axes;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Week;

/**
 * A date axis for weekly reports: day tick units that span whole weeks put
 * their ticks in the weeks of the user's locale, at the axis' tick mark
 * position within the week, rather than at days of the month.
 */
public class WeeklyDateAxis extends EnhancedDateAxis {

    private static final long serialVersionUID = 62738491029384L;

    public WeeklyDateAxis(String label, TimeZone zone, Locale locale, DateFormat dateFormat) {
        super(label, zone, locale, dateFormat);
    }

    @Override
    protected Date previousStandardDate(Date date, DateTickUnit unit) {
        if (!DateTickUnitType.DAY.equals(unit.getUnitType()) || unit.getMultiple() % 7 != 0) {
            return super.previousStandardDate(date, unit);
        }
        int weeks = unit.getMultiple() / 7;
        RegularTimePeriod week = new Week(date, getTimeZone(), getLocale());
        for (long i = week.getSerialIndex() % weeks; i > 0; i--) {
            week = week.previous();
        }
        Date standardDate = dateForPosition(week);
        while (standardDate.getTime() >= date.getTime()) {
            for (int i = 0; i < weeks; i++) {
                week = week.previous();
            }
            standardDate = dateForPosition(week);
        }
        return standardDate;
    }
}
