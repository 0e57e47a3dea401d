package com.syverix.dataplane.query.jql;

import com.syverix.dataplane.BulkInserter;
import com.syverix.dataplane.DateDataValue;
import com.syverix.dataplane.DictionaryIndex;
import com.syverix.dataplane.DoubleDataValue;
import com.syverix.dataplane.ElapsedTimer;
import com.syverix.dataplane.FilterEntry;
import com.syverix.dataplane.MapColumnValue;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.ValueMultiMap;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.util.DataColumnType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This component is responsible for filling temporary tables in the database
 * such that any synthetic custom fields will be available to conversions.
 * <p>
 * The values of the synthetic fields are converted into typed triplets and
 * bulk inserted into the appropriate temporary tables for later reference.
 */
@Component
public class SyntheticFieldConverter {
	private static final Logger log = LoggerFactory.getLogger(SyntheticFieldConverter.class);
	
	/**
	 * Supplies the per-run custom field ids and the delete statements for the temporary tables.
	 */
	private TempTableManager tempTableManager;

	/**
	 * This is the only constructor, so the container passes the manager in through it.
	 */
	public SyntheticFieldConverter(TempTableManager tempTableManager) {
		this.tempTableManager = tempTableManager;
	}
	
	/**
	 * Converts the values of each custom field of each issue into triplets,
	 * grouped by the kind of value (double, date or interned string).
	 */
	private @SneakyThrows ValueMultiMap buildTriplets(List<FilterEntry> issueList, Map<Long, DataColumnType> customFieldIdMappings, DictionaryIndex transformedCustomFields) throws InvalidReportRequestException {
	    ValueMultiMap multi = new ValueMultiMap();
		for (FilterEntry issue : issueList) {
			Map<Long, List<String>> idMap = issue.getValuesById();
			// An issue with no value map adds no triplets.
			if (idMap!=null) {
				for (Map.Entry<Long, List<String>> entry : idMap.entrySet()) {
					try {
						long customFieldId = (entry.getKey()).longValue();
					
						// A field id missing from the mappings gives a null type, which matches
						// neither FLOAT nor DATE, so its values are stored as interned strings.
						DataColumnType type = customFieldIdMappings.get(customFieldId);
					
						for (String inputValue : entry.getValue()) {
							if (type == DataColumnType.FLOAT) {
								// this is a double data type,
								// so just convert the string value directly
								try {
								    // The first element of each triplet is the per-run id stored
								    // under the custom field id, not the field id itself. It is
								    // only present once addCustomFieldDataToDatabase has run its
								    // putInt loop.
								    multi.add(DoubleDataValue.typeName, new DoubleDataValue(transformedCustomFields.getInt(customFieldId), issue.getId(), ReportValueFormatter.parseNumberOrZero(inputValue)));
								    // Skips the DATE and string branches, so each input value
								    // yields exactly one triplet.
								    continue;
								}
								catch (NumberFormatException e) {
									throw new InvalidReportRequestException("Could not convert double data for custom field " + customFieldId + ": " + entry.getValue());
									
								}
							}
							
							if (type == DataColumnType.DATE) {
								// this is a date
								
								multi.add(DateDataValue.typeName, new DateDataValue(transformedCustomFields.getInt(customFieldId), issue.getId(), inputValue));
						
								// Date values are passed on as their raw string, without parsing
								// here.
								continue;
							}
							
							// any other type, map to unique string values
							int stringId = transformedCustomFields.internString(customFieldId, inputValue);
						
							// The triplet holds the id returned by internString rather than the
							// text.
							multi.add(MapColumnValue.typeLabel, new MapColumnValue( transformedCustomFields.getInt(customFieldId), issue.getId(), stringId));
						}
					} catch (NumberFormatException e) {
						// Logs and skips the remaining values of this field for this issue; the
						// other fields and issues are still processed.
						log.error("Could not parse issue ID: "+issue.getId());
					}
				}
			}
		}
		return multi;
	}

	/**
	 * Given a list of custom field IDs to tables, truncate any records associated
	 * with active issue IDs, then recreate the issue association data.
	 * The executed delete statements are added to the given query list.
	 */
	@SneakyThrows
	public void addCustomFieldDataToDatabase(PooledConnection conn, List<String> deleteQueries, Map<Long, DataColumnType> customFieldIdMappings, List<FilterEntry> issueList, DictionaryIndex transformedCustomFields) {
		Collection<Long> customFieldIds = customFieldIdMappings.keySet();
		Connection c = conn.getConnection();
		// Stays null until getAutoCommit succeeds, so the finally block only restores a mode that
		// was actually read.
		Boolean oldValue = null;
		ElapsedTimer timer = new ElapsedTimer();
		
		// Every field gets its id before any SQL runs, because both the deletes and buildTriplets
		// look it up with getInt. This loop is outside the try, so a failure here leaves
		// autocommit untouched.
		for (Long customFieldId : customFieldIds) {
			int transformId = tempTableManager.getUniqueCustomFieldRid(conn);
		
			transformedCustomFields.putInt(customFieldId.longValue(), transformId);
		}
		
		try {
			oldValue = c.getAutoCommit();
			// With autocommit off, the deletes and the bulk insert form one transaction that is
			// rolled back together on SQLException.
			c.setAutoCommit(false);

			// truncate all the custom field tables down to just
			// issues not in the current result set
			timer.start();
			Profiler.startSection("report", "SyntheticFieldConverter:truncateOldRids");
			
			// Deletes run for every field before any insert, so the rows inserted below are never
			// removed by these statements.
			for (Long customFieldId : customFieldIds) {
				// clear out any old invocations of this custom field for the currently active
				// issues. This guarantees all values will be new.
				for (String query : tempTableManager.constructDeleteRidStatementsForCfTempTables(transformedCustomFields.getInt(customFieldId.longValue()))) {
					log.debug("Executing {}", query);
					
					conn.executeTransformed(query);

					// A statement is recorded only after it executes without throwing, and in
					// execution order.
					deleteQueries.add(query);
				}
			}
			
			Profiler.endSection("report", "SyntheticFieldConverter:truncateOldRids");
			timer.stop();
			
			// Triplets are built after the deletes, so a conversion failure is only seen once the
			// delete statements have already run.
			Profiler.startSection("report", "SyntheticFieldConverter:transformIssueDataToTriplets");

			// create a list of (cf ID, issue ID, value) triplets to bulk insert
			ValueMultiMap triplets = buildTriplets(issueList, customFieldIdMappings, transformedCustomFields);
			
			Profiler.endSection("report", "SyntheticFieldConverter:transformIssueDataToTriplets");
			
			// now bulk insert into the database
			BulkInserter.spoolCustomFields(conn, tempTableManager, triplets);
			
			// The timer was stopped after the delete phase, so this covers deletes only, not
			// conversion or insert.
			log.debug("Truncate time: "+timer.getElapsed());
		}
		catch(SQLException e) {
			try {
				// A failed rollback is logged and the original SQLException is still the one
				// wrapped and thrown.
				c.rollback();
			}
			catch(SQLException e1) {
				log.error("Could not rollback transaction on recovery", e1);
			}
			
			log.error("Got SQL exception adding CF data to database", e);
			
			throw new SyntheticDatabaseTableException("Got SQL exception transforming JQL", e);
		}
		catch(InvalidReportRequestException e) {
			// The message of the conversion error is kept as the message of the wrapper.
			throw new SyntheticDatabaseTableException(e.getMessage(), e);
		}
		finally {
			try {
				// Under JDBC, switching autocommit back to true commits the open transaction. If
				// the caller's mode was false, the work stays uncommitted for the caller.
				if (oldValue!=null) {
					c.setAutoCommit(oldValue.booleanValue());
				}
			}
			catch(SQLException e) {
				log.error("Could not reset autocommit", e);
			}
		}
	}
}
