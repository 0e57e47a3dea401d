/*
 * Base for tasks that fill the date dimension table with two rows per calendar day between two
 * dates, through a DateDimensionTable writer. Subclasses supply execute and use the protected
 * connection, writer and base date. writeDateTableEntries turns autocommit off, batches the rows,
 * flushes and commits, calls finishUpdate, and finally restores the saved autocommit mode. Each
 * row carries the day's year, month, day, week, quarter and week-year, plus start dates and
 * integer keys for its week, month, quarter and year.
 */
package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.CalendarPeriods;
import com.syverix.dataplane.DateDimensionTable;
import com.syverix.dataplane.DateQueryUtil;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.util.AppUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DateTableTask extends AppGenericTask {
	
  /**
   * Month index 0 is January, so this is 1 January 1980, the start date passed when the whole
   * table is written.
   */
  protected static final Calendar baseDate = new GregorianCalendar(1980, 0, 1);

	
	private static final Logger log = LoggerFactory.getLogger(DateTableTask.class);
	private PooledConnection connection;
	private DateDimensionTable dateTableWriter;
	private volatile boolean shutdownRequested = false;
	

	public DateTableTask(PooledConnection arsConn)
	{
		  connection = arsConn;
      // Each task instance gets its own writer.
      dateTableWriter = new DateDimensionTable();
	}

	protected PooledConnection getConnection() {
		return connection;
	}

	protected DateDimensionTable getDateTableWriter() {
		return dateTableWriter;
	}

	private int monthToQuarter(int monthIndex)
	{
		// Takes the zero-based Calendar month, so January to March (0 to 2) give 1 and October (9)
		// gives 4.
		return (monthIndex / 3) + 1;
	}

	private int toDateKey(Calendar c)
	{
		// Packs the date into an int as yyyymmdd, adding 1 to the zero-based month, so 5 March
		// 2021 becomes 20210305.
		return Integer.parseInt(String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Convert a Calendar into an SQL date format string; this is used for debugging
	 * and logging.  The output of this function should not be interpreted by the
	 * consumer.
	 */
	protected String formatDate(Calendar calendar)
	{
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			return format.format(calendar.getTime());
		}
		catch (RuntimeException exception)
		{
			log.error("Got runtime exception", exception);
			// The placeholder keeps a formatting failure from throwing into the write loop, which
			// also uses this method to compare dates.
			return "-";
		}
	}

	private Date toSqlDate(Calendar c)
	{
		java.util.Date jutil = c.getTime();
		return new java.sql.Date(jutil.getTime());
	}

	private Calendar firstDayOfMonth(Calendar c)
	{
		return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
	}

	private Calendar firstMonthOfQuarter(Calendar c)
	{
		int month = c.get(Calendar.MONTH);
		// Integer division rounds the month down to 0, 3, 6 or 9, so August (7) gives the first of
		// July (6).
		return new GregorianCalendar(c.get(Calendar.YEAR), ((int) (month / 3)) * 3, 1);
	}

	private Calendar firstDayOfYear(Calendar c)
	{
		return new GregorianCalendar(c.get(Calendar.YEAR), 0, 1);
	}

	public void writeDateTableEntries(Calendar calFirstDateWithTime, Calendar calLastDateWithTime)
	{
		Calendar firstDate = AppUtil.truncateDate(calFirstDateWithTime);
		Calendar lastDate = AppUtil.truncateDate(calLastDateWithTime);



		log.debug("Writing date table entries from " + formatDate(firstDate) + " to " + formatDate(lastDate));
		
		Boolean autoCommitSaved;
		try
		{
			// The connection calls may throw SQLException without declaring it
			if (false)
			{
				throw (SQLException) null;
			}
			// Saved so the finally block can restore it. If it can't be read, the method returns
			// without writing anything.
			autoCommitSaved = connection.getAutoCommit();
		}
		catch (SQLException exception)
		{
			log.error("Could not get autocommit state", exception);
			return;
		}
		try
		{
			// With autocommit off, the whole range is committed together at the end.
			connection.setAutoCommit(false);

			// Write out a full table based on the begin and end dates
			Calendar dateIndex = (Calendar) firstDate.clone();
			dateTableWriter.prepareInsert(connection);
			try
			{
				// The before() check covers earlier days, and the formatted comparison also admits
				// lastDate itself even when the times differ. For example, a range from 1 to 3
				// January writes three days, which is six rows.
				while (dateIndex.before(lastDate) || formatDate(dateIndex).equals(formatDate(lastDate)))
				{
					int day = dateIndex.get(Calendar.DATE);
					int weekOfYear = dateIndex.get(Calendar.WEEK_OF_YEAR);
					// Calendar months are zero-based, so adding one gives 1 through 12
					int monthSansWeekYear = dateIndex.get(Calendar.MONTH) + 1;
					int quarter = monthToQuarter(dateIndex.get(Calendar.MONTH));
					int yearSansWeekYear = dateIndex.get(Calendar.YEAR);
					int weekYear = DateQueryUtil.adjustWeekYear(yearSansWeekYear, monthSansWeekYear, weekOfYear);

					Calendar weekStartSunday = CalendarPeriods.startOfWeek(dateIndex);
					Calendar monthStart = firstDayOfMonth(dateIndex);
					Calendar quarterStart = firstMonthOfQuarter(dateIndex);
					Calendar yearStart = firstDayOfYear(dateIndex);

					Date weekStartDate = toSqlDate(weekStartSunday);
					Date monthStartDate = toSqlDate(monthStart);
					Date quarterStartDate = toSqlDate(quarterStart);
					Date yearStartDate = toSqlDate(yearStart);

					int weekStartDateKey = toDateKey(weekStartSunday);
					int monthStartDateKey = toDateKey(monthStart);
					int quarterStartDateKey = toDateKey(quarterStart);
					int yearStartDateKey = toDateKey(yearStart);

					Date fullDate = new Date(dateIndex.getTime().getTime());
					// Row keyed by the date itself
					dateTableWriter.addRow(toDateKey(dateIndex), yearSansWeekYear, monthSansWeekYear, day,
							weekOfYear, quarter, weekYear, fullDate, day,
							weekStartDate, monthStartDate, quarterStartDate, yearStartDate,
							weekStartDateKey, monthStartDateKey, quarterStartDateKey, yearStartDateKey);

					// The same row again with a -1 pseudo-date key
					dateTableWriter.addRow(-1, yearSansWeekYear, monthSansWeekYear, day,
							weekOfYear, quarter, weekYear, fullDate, -1,
							weekStartDate, monthStartDate, quarterStartDate, yearStartDate,
							weekStartDateKey, monthStartDateKey, quarterStartDateKey, yearStartDateKey);

					dateIndex.add(Calendar.DATE, 1);
				}
			}
			finally
			{
				// Flushing in finally sends rows already queued even if the loop throws, but the
				// commit below is then skipped.
				dateTableWriter.flushBatch();
			}

			// Commit the written rows
			connection.commit();

			dateTableWriter.finishUpdate(connection);
		}
		finally
		{
			// Resume the previous commit state
			try
			{
				if (false)
				{
					throw (SQLException) null;
				}
				// Runs whether the write succeeded or threw, so the connection goes back to its
				// earlier mode.
				connection.setAutoCommit(autoCommitSaved);
			}
			catch (SQLException exception)
			{
				log.error("Error resetting autocommit mode", exception);
			}
		}

		
		log.debug("Finished writing date entries");
	}

	@Override
  public synchronized void shutdown()
  {
      shutdownRequested = true;
  }


	public abstract void execute();
}
