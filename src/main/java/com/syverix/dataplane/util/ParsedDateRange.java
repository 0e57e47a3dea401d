/*
 * Turns an optional start and end date into calendars in a given time zone, with a localized
 * display string and an AppUtil.isoDate string for each, and carries them as JAXB elements. The
 * constructor does all the work and the getters only return stored values. A missing bound leaves
 * all three of its fields null.
 */
package com.syverix.dataplane.util;

import com.atlassian.sal.api.message.I18nResolver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ParsedDateRange
{
    @XmlElement
    private String dateFromStr;
    @XmlElement
    private String dateFromSql;
    @XmlElement
    private String dateToStr;
    @XmlElement
    private String dateToSql;
    @XmlElement
    private Calendar dateFromCal;
    @XmlElement
    private Calendar dateToCal;
    
    /**
     * Needed by JAXB; it leaves every field null.
     */
    public ParsedDateRange()
    {
        // XML serialization constructor
    }
    
    public ParsedDateRange(Date dateFrom, Date dateTo, TimeZone timeZone,
            Locale locale, I18nResolver i18nResolver)
    {
        // The display pattern is the localized text for the day-month-year pattern key, so it
        // varies with the resolver's language.
        SimpleDateFormat format = new SimpleDateFormat(i18nResolver.getText(
                "com.syverix.dataplane.date.dayMonthYearPattern"),
                locale);
        if (dateFrom != null)
        {
            // The calendar carries the zone, so the day can differ from the server's: an instant
            // at 23:30 UTC with a UTC+2 zone falls on the next day.
            dateFromCal = new GregorianCalendar(timeZone, locale);
            dateFromCal.setTime(dateFrom);
            dateFromSql = AppUtil.isoDate(dateFromCal);
            dateFromStr = getFormattedDate(format, dateFromCal);
        }
        
        if (dateTo != null)
        {
            dateToCal = new GregorianCalendar(timeZone, locale);
            dateToCal.setTime(dateTo);
            dateToSql = AppUtil.isoDate(dateToCal);
            dateToStr = getFormattedDate(format, dateToCal);
        }
    }
    
    private static String getFormattedDate(SimpleDateFormat dateFormatter, Calendar cal)
    {
        // Setting the calendar makes the shared formatter use this calendar's zone rather than its
        // own default.
        dateFormatter.setCalendar(cal);
        return dateFormatter.format(cal.getTime());
    }
    
    public String getFormattedDateFrom()
    {
        return dateFromStr;
    }
    
    public String getFormattedDateTo()
    {
        return dateToStr;
    }
    
    public String getDateFromSql()
    {
        return dateFromSql;
    }
    
    public String getDateToSql()
    {
        return dateToSql;
    }
    
    public Calendar getDateFromCal()
    {
        return dateFromCal;
    }
    
    public Calendar getDateToCal()
    {
        return dateToCal;
    }
}
