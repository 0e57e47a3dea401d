package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for populating daily state.
 */
public class DailyStateRecorder
{
    private static final Logger LOG = LoggerFactory.getLogger(DailyStateRecorder.class);

    /**
     * Always truncated to the start of a day. Days before it are already written.
     */
    private Calendar lastDate;
    private long filterId;
    private StateMapTable writer;

    /**
     * Constructor
     *
     * @param writer used to write the daily records.
     * @param filterId id whose data we want to populate.
     */
    public DailyStateRecorder(StateMapTable writer, long filterId)
    {
        this.filterId = filterId;
        lastDate = new GregorianCalendar();

        // Make sure that the first call to recordNewStateOnDate() writes at least one record.
        // Do this by initializing lastDate to tomorrow rather than today. Otherwise if a transaction
        // occurs today, our algorithm will do nothing and therefore never record anything.
        lastDate.add(Calendar.DATE, 1);
        lastDate = AppUtil.truncateDate(lastDate);

        this.writer = writer;
    }

    /**
     * Compares only year, month and day, so two times on the same calendar day count as equal. A
     * null on either side counts as different.
     */
    private Boolean isDifferentDay(Calendar leftDate, Calendar rightDate)
    {
        if ((leftDate == null) || (rightDate == null)) {
            return true;
        }
        if ((leftDate.get(Calendar.YEAR) != rightDate.get(Calendar.YEAR)) ||
            (leftDate.get(Calendar.MONTH) != rightDate.get(Calendar.MONTH)) ||
            (leftDate.get(Calendar.DAY_OF_MONTH) != rightDate.get(Calendar.DAY_OF_MONTH))) {
            return true;
        }
        return false;
    }

    /**
     * Record anything needed at this point in history before making some change.
     *
     * @param connection used for db access.
     * @param issueId state is recorded for this issue.
     * @param dateOfNewState days from the day before lastDate down to this date are written.
     *                       lastDate then becomes this date.
     */
    public void recordNewStateOnDate(PooledConnection connection, long issueId, Date dateOfNewState)
            throws SQLException
    {
        Profiler.startSection("indexer", "recordNewStateOnDate");

        Calendar dateOfNewStateCal = new GregorianCalendar();
        dateOfNewStateCal.setTime(dateOfNewState);
        Calendar newDate = AppUtil.truncateDate(dateOfNewStateCal);
        // A new date equal to lastDate writes nothing. A new date after lastDate also writes
        // nothing but moves lastDate forward.
        if (isDifferentDay(lastDate, newDate))
        {
            Calendar lastDateNextMonth = (Calendar)newDate.clone();
            lastDateNextMonth.add(Calendar.MONTH, 1);

            // Today might be Jan 15. dateOfNewState might be Dec 31. Insert records
            // for Jan 14, 13, ... down to Jan 1 and another for Dec 31.
            while (lastDate.after(newDate))
            {
                // Example: new date Oct 10 and lastDate Jan 1 give lastDateNextMonth Nov 10. Jan 1
                // steps to Dec 1 and writes (year, 12, -1). Dec 1 writes November the same way.
                // From Nov 1, single days Oct 31 down to Oct 10 are written.
                if ((lastDate.get(Calendar.DAY_OF_MONTH) == 1) &&
                    ((lastDateNextMonth.get(Calendar.YEAR) != lastDate.get(Calendar.YEAR)) ||
                     (lastDateNextMonth.get(Calendar.MONTH) != lastDate.get(Calendar.MONTH))))
                {
                    // On the first of a month more than a month past the new date, step back
                    // a whole month and write one record for that month.
                    lastDate.add(Calendar.MONTH, -1);
                    // Day -1 marks a record for the whole month. The month is written 1-based.
                    writeOneDate(connection, issueId, lastDate.get(Calendar.YEAR), (lastDate.get(Calendar.MONTH) + 1), -1);
                }
                else
                {
                    lastDate.add(Calendar.DATE, -1);
                    writeDate(connection, issueId, lastDate);
                }
            }
            lastDate = newDate;
        }

        Profiler.endSection("indexer", "recordNewStateOnDate");
    }

    private void writeDate(PooledConnection connection, long issueId, Calendar cal)
            throws SQLException
    {
        writeOneDate(connection, issueId, (int)cal.get(Calendar.YEAR),
                     (int)cal.get(Calendar.MONTH) + 1, (int)cal.get(Calendar.DAY_OF_MONTH));
    }

    private void writeOneDate(PooledConnection connection, long issueId, int year, int month, int day)
            throws SQLException
    {
        Profiler.startSection("indexer", "writeOneDate");
        writer.addMapping(connection, filterId, issueId, year, month, day);
        Profiler.endSection("indexer", "writeOneDate");
    }
}
