/*
 * Parses year-quarter text into the Date at midnight on the first day of that quarter, in this
 * format's time zone, and formats any Date as a label such as "Q3 2023". Both directions are
 * computed by hand from Calendar fields rather than from the inherited pattern, and the formatted
 * output is not in the form that parse accepts.
 */
package com.syverix.dataplane.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subclass of SimpleDateFormat that understands YEAR-QUARTER as a format.
 * 
 * Note that this class just defaults to YEAR-MONTH, overriding applyPattern()
 * does nothing, etc.
 */
public class SimpleDateFormatWithQuarter extends SimpleDateFormat
{
   private static final long serialVersionUID = 5999992341315L;

   private static final Logger log = LoggerFactory
            .getLogger(SimpleDateFormatWithQuarter.class);

   /**
    * Constructs a format that assumes YYYY-M
    */
   public SimpleDateFormatWithQuarter(Locale locale)
   {
      super("yyyy-M", locale);
   }

   @Override
   public void applyPattern(String pattern)
   {
   }

   @Override
   @SneakyThrows
   public Date parse(String text)
   {
      try
      {
         String pattern = "(\\d+)-(\\d+)";
         Pattern r = Pattern.compile(pattern);
         Matcher m = r.matcher(text);

         // matches() requires the whole text to fit, so "2023-3" passes while " 2023-3" or
         // "2023-Q3" end in a ParseException.
         if (m.matches())
         {
            int year = Integer.parseInt(m.group(1));
            int quarter = Integer.parseInt(m.group(2));

            // A quarter outside 1 to 4, such as "2023-5", is rejected before any date is built.
            if (quarter < 1 || quarter > 4)
            {
               throw new ParseException("Quarter must be in the range 1 to 4", 0);
            }

            GregorianCalendar cal = new GregorianCalendar(getTimeZone());
            // clear() resets every field, including the time of day, so the result falls at
            // midnight.
            cal.clear();

            cal.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so quarter 3 gives month 6 (July) and quarter 1
            // gives 0 (January).
            cal.set(Calendar.MONTH, 3 * (quarter - 1));
            cal.set(Calendar.DAY_OF_MONTH, 1);

            Date date = cal.getTime();

            log.debug("Parsed date " + text + " to: " + date);

            return date;
         }
         else
         {
            throw new ParseException("Invalid year-quarter specified: " + text, 0);
         }
      }
      catch (IllegalStateException e)
      {
         throw new ParseException("Invalid year-quarter specified: " + text, 0);
      }
   }

   @Override
   public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition position)
   {
      calendar.setTime(date);

      int month = calendar.get(Calendar.MONTH);
      // Reverses the parse mapping: month index 7 (August) gives 7 / 3 + 1 = 3.
      int quarter = month / 3 + 1;
      int year = calendar.get(Calendar.YEAR);

      // The year is zero-padded to four digits, so year 987 prints as "Q1 0987".
      return toAppendTo.append("Q" + quarter + String.format(" %04d", year));
   }
}
