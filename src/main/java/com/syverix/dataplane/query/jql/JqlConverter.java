package com.syverix.dataplane.query.jql;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.BulkInserter;
import com.syverix.dataplane.IssueCollectorAdapter;
import com.syverix.dataplane.FilterCollection;
import com.syverix.dataplane.FilterEntry;
import com.syverix.dataplane.DictionaryIndex;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.ElapsedTimer;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.legacy.jira6.Jira6Helper;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Generate a table of issues and custom fields for a query in
 * JIRA JQL, as well as getting a list of issue keys
 */
@Component
public class JqlConverter
{
	private static final Logger logger = LoggerFactory.getLogger(JqlConverter.class);

	private ConfigManager configManager;
	private IssueIndexManager issueIndexManager;
	private TempTableManager tempTableManager;
	private CustomFieldManager customFieldManager;
	private CustomFieldTrackerManager customFieldTrackerManager;
	private FieldVisibilityManager fieldVisibilityManager;
	private AppUserManager appUserManager;
	private SyntheticFieldConverter syntheticFieldConverter;
	private Jira6Helper jira6Helper;
	private I18nResolver i18nResolver;

	public JqlConverter(ConfigManager configManager, @ComponentImport IssueIndexManager issueIndexManager, TempTableManager tempTableManager,
		@ComponentImport CustomFieldManager customFieldManager, CustomFieldTrackerManager customFieldTrackerManager,
			@ComponentImport FieldVisibilityManager fieldVisibilityManager,
		AppUserManager appUserManager,
		SyntheticFieldConverter syntheticFieldConverter, Jira6Helper jira6Helper,
		@ComponentImport I18nResolver i18nResolver)
	{
		this.configManager = configManager;
		this.issueIndexManager = issueIndexManager;
		this.tempTableManager = tempTableManager;
		this.customFieldManager = customFieldManager;
		this.customFieldTrackerManager = customFieldTrackerManager;
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.appUserManager = appUserManager;
		this.syntheticFieldConverter = syntheticFieldConverter;
		this.jira6Helper = jira6Helper;
		this.i18nResolver = i18nResolver;
	}

	/**
	 * Runs a search for issues, but does nto attempt to fetch custom fields other than
	 * for what the 'customFieldsToFetch' Set indicates.  Returned values might have
	 * hidden field values, so caution must be exercised in weeding those out.
	 *
	 * @param customFieldIdsToFetch map of field IDs and the data they hold and fetch
	 */
	@SneakyThrows
	private FilterCollection runLuceneSearch(AppUser user, String jql, Map<Long, DataColumnType> customFieldIdsToFetch,
		boolean includeIssueKeys, boolean includeResolutionStatus)
	{
		// Parsing and validation both run before any search. Either failure throws a
		// JqlConverterException carrying the JQL and its messages, so no collector is built for a
		// bad query.
		Profiler.startSection("report", "JqlConverter:fetchLucene:prepareQuery");
		SearchService.ParseResult parseResult = jira6Helper.searchServiceParseQuery(user, jql);

		if (!parseResult.isValid())
			throw new JqlConverterException(jql, parseResult.getErrors().getErrorMessages());

		Query query = parseResult.getQuery();
		MessageSet messageSet = jira6Helper.searchServiceValidateQuery(user, query);
		if (messageSet.hasAnyErrors())
			throw new JqlConverterException(jql, messageSet.getErrorMessages());
		Profiler.endSection("report", "JqlConverter:fetchLucene:prepareQuery");

		logger.debug("Running search");
		Profiler.startSection("report", "JqlConverter:fetchLucene:runningSearch");
		FilterCollection dataSet = new FilterCollection();
		try
		{
			// The collector fills dataSet as matches stream in. It reads custom field values only
			// for the ids in customFieldIdsToFetch and renders dates in the user's time zone.
			JqlIssueCollector collector = new JqlIssueCollector(configManager, customFieldManager, customFieldTrackerManager,
				fieldVisibilityManager, dataSet, issueIndexManager.getIssueSearcher(), customFieldIdsToFetch,
				includeIssueKeys, includeResolutionStatus, appUserManager.getUserTimeZone(user));
			IssueCollectorAdapter collectorAdapter = new IssueCollectorAdapter(collector);
			jira6Helper.searchProviderSearch(query, user, collectorAdapter);

			collectorAdapter.release();
		}
		catch (SearchException e)
		{
			// Only the SearchException's toString text is kept; the exception itself is not
			// attached as a cause.
			MessageSet msgSet = new MessageSetImpl();
			msgSet.addErrorMessage("Got SearchException: " + e.toString());
			throw new JqlConverterException(jql, msgSet.getErrorMessages());
		}
		Profiler.endSection("report", "JqlConverter:fetchLucene:runningSearch");

		logger.debug("Search complete; getting issues");

		// The limit is checked only after the whole result has been collected. A value of 0 or
		// less turns it off. With the default 75000, 75001 matches throws and exactly 75000
		// passes.
		int maxIssues = configManager.getIntegerSystemProperty("com.syverix.dataplane.report.maxIssues", 75000);
		if (maxIssues > 0 && (dataSet.getEntryCount() > maxIssues))
		{
			logger.debug("Got {} issues from Lucene, exceeding {} limit set by JVM property {}",
				new Object[] { dataSet.getEntryCount(), maxIssues, "com.syverix.dataplane.report.maxIssues" });
			List<String> errors = new ArrayList<String>();
			errors.add(i18nResolver.getText("com.syverix.dataplane.error.maxIssuesExceeded",
				dataSet.getEntryCount(), maxIssues, "com.syverix.dataplane.report.maxIssues"));
			throw new JqlConverterException(jql, errors);
		}

		return dataSet;
	}

	/**
	 * Get a set of issue keys for a query.  For very large query results, the
	 * underlying set can be huge, and the overhead of constructing the set from
	 * the backing filter data may cause memory issues.
	 *
	 * @param jql the plain string JQL query to run
	 */
	public Set<String> getIssueKeysFromJql(AppUser currentUser, String jql)
	{
		// An empty field map with keys enabled collects only issue ids and keys. Duplicate keys
		// collapse into one set element.
		FilterCollection dataSet = runLuceneSearch(currentUser, jql, new HashMap<Long, DataColumnType>(), true, false);

		Set<String> theSet = new HashSet<String>();
		for (FilterEntry dataEntry : dataSet.getEntries())
			theSet.add(dataEntry.getName());

		return theSet;
	}

	/**
	 * Transform a JQL query into a table in the given connection.  Optionally,
	 * additional synthetic columns can be included for custom fields
	 *
	 * @param transformedCustomFields dictionary of fetched field names
	 *  and their new names for use in the database
	 * @return a RID number where the data was spooled, or -1 if issue IDs were not written
	 */
	public int transformJqlAndSyntheticCustomFieldsToTable(
		List<String> postQueries, AppUser user,
		PooledConnection pooledConnection, String jql,
		FilterCollection dataRows,
		Map<Long, DataColumnType> customFieldIdsToFetch,
		DictionaryIndex transformedCustomFields,
		boolean writeIssueIds, boolean writeCustomFields,
		boolean includeResolutionStatus)
	{
		FilterCollection issueSet;
		ElapsedTimer jqlElapsed = new ElapsedTimer();
		int storagePageIndex;

		logger.debug("Processing JQL query for user " + (user != null ? user.getKey() : "[anonymous]") + " : " + jql);

		jqlElapsed.start();
		Profiler.startSection("report", "JqlConverter:fetchLucene");
		// isBlank also covers the empty case. A null, empty or whitespace-only query skips the
		// search and yields an empty collection rather than an error.
		if (!StringUtils.isEmpty(jql) && !StringUtils.isBlank(jql))
		{
			// Keys are requested only when custom fields are requested, because the collector
			// rejects custom fields without issue keys.
			issueSet = runLuceneSearch(user, jql, customFieldIdsToFetch, customFieldIdsToFetch.size() > 0,
				includeResolutionStatus);
		}
		else
			issueSet = new FilterCollection();
		Profiler.endSection("report", "JqlConverter:fetchLucene");

		// Keep a copy of all records, if asked
		if (dataRows != null)
			dataRows.merge(issueSet);

		jqlElapsed.stop();
		logger.debug("Got {} issues from Lucene in {} ms", issueSet.getEntryCount(), jqlElapsed.getElapsed());

		// Stays -1 unless issue IDs are written, as the documented return value requires.
		storagePageIndex = -1;

		// Write the issue IDs
		if (writeIssueIds)
		{
			Profiler.startSection("report", "JqlConverter:spoolIssueIds");
			storagePageIndex = spoolIssueIds(pooledConnection, postQueries, jql, issueSet.getEntries(),
				tempTableManager);
			Profiler.endSection("report", "JqlConverter:spoolIssueIds");
		}

		// Write the custom field data
		if (writeCustomFields)
		{
			Profiler.startSection("report", "JqlConverter:spoolCustomFields");
			// Custom field data is written even when issue IDs were not; both use the same entry
			// list.
			syntheticFieldConverter.addCustomFieldDataToDatabase(pooledConnection, postQueries,
				customFieldIdsToFetch, issueSet.getEntries(), transformedCustomFields);
			Profiler.endSection("report", "JqlConverter:spoolCustomFields");
		}

		return storagePageIndex;
	}

	/*
	 * Very simple method to execute a helper method to insert issue IDs
	 * and maintain a proper transaction context, then rollback any changes
	 * if possible, as the API grants no insight into what happens in the inserter
	 */
	@SneakyThrows
	private int spoolIssueIds(PooledConnection pooledConnection, List<String> postQueries, String jql,
		List<FilterEntry> entries, TempTableManager tempTableManager)
	{
		Connection conn = pooledConnection.getConnection();
		ElapsedTimer timer = new ElapsedTimer();
		List<String> errors;
		Boolean oldAutoCommit = null;
		// The rid is allocated before the transaction starts, so it is used up even if the DELETE
		// or insert fails.
		int largeId = tempTableManager.getNewRid(pooledConnection);

		try
		{
			// Captured before autocommit is changed. If getAutoCommit throws, this stays null and
			// the finally block leaves autocommit untouched.
			oldAutoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);

			timer.start();
			pooledConnection.getQueryTransformer().reset();
			// Clears any rows already stored under the new rid before inserting. For rid 42 this
			// is "DELETE FROM [table] WHERE rid=42", run through the query transformer.
			String sqlQuery = "DELETE FROM [" + tempTableManager.getArtHash().getTableName() + "] WHERE rid=" + largeId;
			logger.debug("Executing " + sqlQuery);
			pooledConnection.executeTransformed(sqlQuery);
			timer.stop();

			// For a blank query no rows are inserted and the DELETE is not queued, but the rid is
			// still returned.
			if (!StringUtils.isEmpty(jql) && !StringUtils.isBlank(jql))
			{
				BulkInserter.insertIssues(pooledConnection, tempTableManager.getArtHash().getTableName(), entries, largeId);
				// The same DELETE is handed back to the caller in postQueries for this rid's rows.
				postQueries.add(sqlQuery);
			}

			// The timer covers only the DELETE, not the insert.
			logger.debug("Truncate time: {}", timer.getElapsed());
		}
		catch (SQLException e)
		{
			try
			{
				// Autocommit is off at this point, so the rollback covers the DELETE and any
				// partial insert on this connection. A rollback failure is logged, and the
				// original SQL error still propagates.
				conn.rollback();
			}
			catch (SQLException ex)
			{
				// nothing can be done about this failure
				logger.error("Could not rollback transaction on recovery", ex);
			}

			errors = new ArrayList<String>();

			errors.add("Got SQL exception transforming JQL: " + e.getMessage());
			logger.error("Got SQL exception transforming JQL", e);
			throw new JqlConverterException(jql, errors);
		}
		finally
		{
			// If an error took place, we'll need to repair autocommit
			try
			{
				// Restores the caller's mode on both success and failure. No explicit commit is
				// made here. Under JDBC, switching autocommit back on mid-transaction commits the
				// pending work; if the old value was false, the work stays uncommitted.
				if (oldAutoCommit != null)
					conn.setAutoCommit(oldAutoCommit);
			}
			catch (SQLException e)
			{
				logger.error("Could not reset autocommit", e);
			}
		}

		return largeId;
	}
}
