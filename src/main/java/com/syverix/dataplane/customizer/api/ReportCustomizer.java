/*
 * Groovy-facing contract for report customization. Scripts register closures for each stage, from
 * config, query and result through render, chart, table and export. The contract also offers
 * helpers for series and category columns, SQL access, JQL search, nested report runs, persisted
 * values, the current user and dashboard, Jira Software sprints and boards, and ISO date strings.
 * The column helpers declare CustomizerSyntaxException and runReport declares CustomizerException,
 * so scripts can meet checked errors at those calls.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.NamedItem;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.Sprint;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

import groovy.lang.Closure;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * <code>ReportCustomizer</code> defines the operations customizers can use to modify a report.
 */
@GroovySandboxAccessible
public interface ReportCustomizer {

	/**
	 * Each stage pairs a closure-only method with one that also takes an int index.
	 */
	public void customizeConfig(Closure closure);
	public void customizeConfig(int index, Closure closure);

	public void customizeQuery(Closure closure);
	public void customizeQuery(int index, Closure closure);

	public void customizeResult(Closure closure);
	public void customizeResult(int index, Closure closure);

	public void customizeRender(Closure closure);
	public void customizeRender(int index, Closure closure);

	/**
	 * Chart, table and export list the indexed form first, but the pairing is the same as for the
	 * stages above.
	 */
	public void customizeChart(int index, Closure closure);
	public void customizeChart(Closure closure);

	public void customizeTable(int index, Closure closure);
	public void customizeTable(Closure closure);

	public void customizeExport(int index, Closure closure);
	public void customizeExport(Closure closure);

	/**
	 * Looks up a Jira issue by its key string.
	 */
	public Issue getIssue(String key);

	/**
	 * The addSeriesColumn overloads build up from a value column alone by adding a name, then a
	 * label column, then either a column type or a view format.
	 */
	public void addSeriesColumn(DataColumn valueColumn) throws CustomizerSyntaxException;
	public void addSeriesColumn(DataColumn valueColumn, String name) throws CustomizerSyntaxException;
	public void addSeriesColumn(DataColumn valueColumn, String name, DataColumn labelColumn) throws CustomizerSyntaxException;
	public void addSeriesColumn(DataColumn valueColumn, String name, DataColumn labelColumn, DataColumnType type) throws CustomizerSyntaxException;
	public void addSeriesColumn(DataColumn valueColumn, String name, DataColumn labelColumn, DataViewFormat format) throws CustomizerSyntaxException;
	/**
	 * Category columns take all six parts together, including a separate column that supplies the
	 * sort order.
	 */
	public void addCategoryColumn(DataColumn labelColumn, String name, DataColumn valueColumn, DataViewFormat format, DataColumnType type, DataColumn sortOrderColumn) throws CustomizerSyntaxException;
	/**
	 * A list of columns is added as series segments in a single call.
	 */
	public void addSeriesSegmentColumns(List<DataColumn> columns) throws CustomizerSyntaxException;
	/**
	 * Removes series columns without taking any argument.
	 */
	public void removeSeriesColumns();

	/**
	 * Takes a reload flag; nothing else is passed.
	 */
	public void noop(boolean reload);
	
	/**
	 * Unlike withSql, this hands the caller a raw JDBC Connection and may throw SQLException
	 * directly.
	 */
	public Connection getConnection(String scriptLibraryKey, String profile, String source) throws SQLException;
	/**
	 * The two-argument form omits the profile and source that the four-argument form names
	 * explicitly.
	 */
	public void withSql(String scriptLibraryKey, Closure closure);
	public void withSql(String scriptLibraryKey, String profile, String source, Closure closure);

	/**
	 * Runs a JQL query and returns its results as a set of strings.
	 */
	public Set<String> jql(String jql);

	/**
	 * Runs a report over the given data range string and returns its matrix; it may throw
	 * CustomizerException.
	 */
	public Matrix runReport(String dataRange) throws CustomizerException;
	
	/**
	 * Values are stored and read back by string key as untyped Objects, so callers must cast what
	 * getPersistedValue returns.
	 */
	public void setPersistedValue(String key, Object value);
	public Object getPersistedValue(String key);
	
	/**
	 * The current user is available as an app user wrapper, a Crowd User, a username, a time zone
	 * or a locale.
	 */
	public AppUser getCurrentUser();
	public User getCurrentUserObject();
	public String getCurrentUsername();
	public TimeZone getCurrentUserTimeZone();
	public Locale getCurrentUserLocale();
	
	/**
	 * Returns the context path as a string.
	 */
	public String getContextPath();
	
	/**
	 * Returns the dashboard's name and description as strings.
	 */
	public String getDashboardName();
	public String getDashboardDescription();
	
	/**
	 * Returns a list of sprints for a given board and state
	 * @param boardId The unique identifier for the board
	 * @param state The state of the sprint
	 * @param includeFuture Whether future sprints are included
	 * @return List of sprints
	 */
	public List<Sprint> getSprints(int boardId, String state, boolean includeFuture);	
	
	/**
	 * Returns a list of boards
	 * @return A list of boards
	 */
	public List<NamedItem> getBoards();
	
	
	// ISO date string to be used in queries
	public String isoDate(Calendar calendar);
	/**
	 * The two Date forms differ in whether a time zone is passed; the one-argument form leaves the
	 * zone choice to the implementation.
	 */
	public String isoDate(Date date);
	public String isoDate(Date date, TimeZone timeZone);
}
