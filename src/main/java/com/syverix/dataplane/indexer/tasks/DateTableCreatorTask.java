package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.PooledConnection;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling initially creating the date dimension table from scratch.
 */
public class DateTableCreatorTask extends DateTableTask {

	private static final Logger log = LoggerFactory.getLogger(DateTableCreatorTask.class);
	
	public DateTableCreatorTask(PooledConnection arsConn)
	{
		super(arsConn);
	}
	
	@Override
	public void execute()
	{
		log.debug("Creating date table from scratch");
		
		try
		{
			// The table is created before any rows are written. Rows run from the fixed base date
			// through five years after today.
			getDateTableWriter().createTable(getConnection());
	
			// Write entries from the base date through the end date selected next.
			Calendar finalDate = new GregorianCalendar();
	
			// Add the desired number of years to the base date range to write out
			int yearsToGenerate = 5;
			finalDate.add(Calendar.YEAR, yearsToGenerate);
			writeDateTableEntries(DateTableTask.baseDate, finalDate);
		}
		finally
		{
			log.debug("Finished writing date table");
			// This call sits in finally, so the running-task count drops even if writing throws.
			shutdownComplete();
		}
	}
	
}
