package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.util.AppUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends date rows until the table reaches five years past today. It rewrites from the base date
 * when the current maximum can't be read.
 */
public class DateTableExtenderTask extends DateTableTask
{
	private static final Logger log = LoggerFactory.getLogger(DateTableExtenderTask.class);
	
	public DateTableExtenderTask(PooledConnection arsConn)
	{
		super(arsConn);
	}
	
	@Override
	public void execute()
	{
		Statement stmt = null;
		ResultSet rs = null;


		// Todays date pre-loaded with last day we desire in the date table
		Calendar lastDateDesired = new GregorianCalendar();
		lastDateDesired.add(Calendar.YEAR, 5);
		log.debug("Trying to extend date table entries through {}", formatDate(lastDateDesired));
		try
		{
			// The result set must be scrollable because rs.first() is used below.
			stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = getConnection().executeQuery(stmt, "SELECT max(fulldate) FROM [artdate]");
			// max() on an empty table returns one row holding NULL, so the null check sends an
			// empty table down the rebuild path.
			if (rs.first() && rs.getDate(1) != null)
			{
				Date mostRecentDate = rs.getDate(1);
				GregorianCalendar mostRecentEntry = new GregorianCalendar();
				
				mostRecentEntry.setMinimalDaysInFirstWeek(1);
				mostRecentEntry.setTime(new java.util.Date(mostRecentDate.getTime()));
				log.debug("Most recent date in artdate table is {}", formatDate(mostRecentEntry));

				// Create a purposely next-day entry in the dates
				mostRecentEntry.add(Calendar.DAY_OF_MONTH, 1);

				// If lastDateDesired is after mostRecentEntry, write out all entries from mostRecentEntry
				// up to lastDateDesired; otherwise nothing needs to be written.
				if (lastDateDesired.after(mostRecentEntry))
				{
					// Writing resumes the day after the stored maximum, so no date is written
					// twice. For example, a maximum of day N resumes at day N+1.
					log.debug("Should now write dates from {} to {}", formatDate(mostRecentEntry), formatDate(lastDateDesired));
					writeDateTableEntries(mostRecentEntry, lastDateDesired);
				}
				else
				{
					// Don't write anything here; just exit
					// Need to go back to previous day to make debug message correct.
					mostRecentEntry.add(Calendar.DAY_OF_MONTH, -1);
					log.debug("We don't need to write any additional date table entries; existing last date={} and requested last date={}", formatDate(mostRecentEntry), formatDate(lastDateDesired));
				}
			}
			else
			{
				log.warn("Could not find date table to extend, so creating new one!");
				writeDateTableEntries(DateTableTask.baseDate, lastDateDesired);
			}
		}
		catch (SQLException exception)
		{
			// On any SQL failure, the whole range from the base date is written again.
			log.error("Got exception when trying to extend date table, so recreating entire table instead", exception);
			try
			{
				// writeDateTableEntries may throw SQLException without declaring it
				if (false)
				{
					throw (SQLException) null;
				}
				writeDateTableEntries(DateTableTask.baseDate, lastDateDesired);
			}
			catch (SQLException exception2)
			{
				log.error("Could not rewrite entire date table either", exception2);
			}
		}
		finally
		{
			// Both are closed on every path, with the result set closed before its statement.
			AppUtil.optionallyCloseResultSetEatExceptions(rs);
			AppUtil.optionallyCloseStatementEatExceptions(stmt);
			log.debug("Finished extending date table");
			// This call sits in finally, so the running-task count drops on every path.
			shutdownComplete();
		}
	}
}
