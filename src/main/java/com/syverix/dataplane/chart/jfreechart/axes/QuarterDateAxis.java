package com.syverix.dataplane.chart.jfreechart.axes;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;

/**
 * A date axis for quarterly reports: month tick units that span whole quarters
 * put their ticks in quarters aligned to the calendar year, at the axis' tick
 * mark position within the quarter.
 */
public class QuarterDateAxis extends EnhancedDateAxis {

    private static final long serialVersionUID = 51029384756123L;

    public QuarterDateAxis(String label, TimeZone zone, Locale locale, DateFormat dateFormat) {
        super(label, zone, locale, dateFormat);
    }

    @Override
    protected Date previousStandardDate(Date date, DateTickUnit unit) {
        if (!DateTickUnitType.MONTH.equals(unit.getUnitType()) || unit.getMultiple() % 3 != 0) {
            return super.previousStandardDate(date, unit);
        }
        int quarters = unit.getMultiple() / 3;
        RegularTimePeriod quarter = new Quarter(date, getTimeZone(), getLocale());
        long index = ((Quarter) quarter).getYearValue() * 4L + ((Quarter) quarter).getQuarter() - 1;
        for (long i = index % quarters; i > 0; i--) {
            quarter = quarter.previous();
        }
        Date standardDate = dateForPosition(quarter);
        while (standardDate.getTime() >= date.getTime()) {
            for (int i = 0; i < quarters; i++) {
                quarter = quarter.previous();
            }
            standardDate = dateForPosition(quarter);
        }
        return standardDate;
    }
}
