/*
 * Holds everything one report run needs, from its generator and query settings to the HTTP
 * session, output format and locale. The creation time and an id are fixed at construction. The id
 * comes from QueryResultSet.generateQueryResultSetId and is the only key used for ordering. equals
 * and hashCode cover all seventeen fields, including the time, id and session, and setSession is
 * the only setter.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportGenerator;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ReportExecution implements Comparable
{
	/**
	 * Set at construction and part of equality, so two runs built from identical arguments differ
	 * unless their times and ids also match.
	 */
	private Date createdAt;
	private ReportGenerator generator;
	private String reportName;
	private String id;
	private QueryConfig queryConfig;
	private QueryTemplate scope;
	private ReportRequestState options;
	private ReportParameters filter;
	private HttpSession session;
	private boolean exportEnabled;
	private String format;
	private String userKey;
	private String sourceName;
	private String sortKey;
	private String locale;
	private String dateFormat;
	private Map<String, Object> parameters;

	public ReportExecution(ReportGenerator generator, String reportName, QueryConfig queryConfig, QueryTemplate scope, ReportRequestState options, ReportParameters filter, HttpSession session, boolean exportEnabled, String format, String userKey, String sourceName, String sortKey, String locale, String dateFormat, Map<String, Object> parameters)
	{
		createdAt = new Date();
		this.generator = generator;
		this.reportName = reportName;
		this.queryConfig = queryConfig;
		this.scope = scope;
		this.options = options;
		this.filter = filter;
		this.session = session;
		this.exportEnabled = exportEnabled;
		this.format = format;
		this.userKey = userKey;
		this.sourceName = sourceName;
		this.sortKey = sortKey;
		this.locale = locale;
		this.dateFormat = dateFormat;
		this.parameters = parameters;

		id = QueryResultSet.generateQueryResultSetId();
	}

	public ReportGenerator getGenerator()
	{
		return generator;
	}

	public String getReportName()
	{
		return reportName;
	}

	public String getId()
	{
		return id;
	}

	public QueryConfig getQueryConfig()
	{
		return queryConfig;
	}

	public QueryTemplate getScope()
	{
		return scope;
	}

	public ReportRequestState getOptions()
	{
		return options;
	}

	public ReportParameters getFilter()
	{
		return filter;
	}

	public HttpSession getSession()
	{
		return session;
	}

	public String getFormat()
	{
		return format;
	}

	public Date getCreationTime()
	{
		return createdAt;
	}

	public boolean isExportEnabled()
	{
		return exportEnabled;
	}

	public void setSession(HttpSession httpSession)
	{
		// The session is part of hashCode, so an instance held in a hash-based collection must
		// come out of it before this call and go back in after.
		this.session = httpSession;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public String getLocale()
	{
		return locale;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	public Map<String, Object> getParameters()
	{
		return parameters;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Because getClass is compared, an instance of a subclass never equals a plain
		// ReportExecution.
		if (o == null || getClass() != o.getClass()) return false;

		ReportExecution that = (ReportExecution) o;

		if (exportEnabled != that.exportEnabled) return false;
		// Each reference field is compared null-safely: two nulls match, while a null and a
		// non-null do not.
		if (locale != null ? !locale.equals(that.locale) : that.locale != null)
			return false;
		if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null)
			return false;
		if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null)
			return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (dateFormat != null ? !dateFormat.equals(that.dateFormat) : that.dateFormat != null)
			return false;
		if (filter != null ? !filter.equals(that.filter) : that.filter != null) return false;
		if (sourceName != null ? !sourceName.equals(that.sourceName) : that.sourceName != null)
			return false;
		if (sortKey != null ? !sortKey.equals(that.sortKey) : that.sortKey != null)
			return false;
		if (reportName != null ? !reportName.equals(that.reportName) : that.reportName != null)
			return false;
		if (queryConfig != null ? !queryConfig.equals(that.queryConfig) : that.queryConfig != null)
			return false;
		if (scope != null ? !scope.equals(that.scope) : that.scope != null) return false;
		if (generator != null ? !generator.equals(that.generator) : that.generator != null)
			return false;
		if (options != null ? !options.equals(that.options) : that.options != null) return false;
		if (userKey != null ? !userKey.equals(that.userKey) : that.userKey != null) return false;
		if (session != null ? !session.equals(that.session) : that.session != null) return false;
		if (format != null ? !format.equals(that.format) : that.format != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Starts from createdAt and folds in, with multiplier 31, the same fields equals compares,
		// so equal instances hash alike; the boolean adds 1 or 0.
		int result = createdAt != null ? createdAt.hashCode() : 0;
		result = 31 * result + (generator != null ? generator.hashCode() : 0);
		result = 31 * result + (reportName != null ? reportName.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (queryConfig != null ? queryConfig.hashCode() : 0);
		result = 31 * result + (scope != null ? scope.hashCode() : 0);
		result = 31 * result + (options != null ? options.hashCode() : 0);
		result = 31 * result + (filter != null ? filter.hashCode() : 0);
		result = 31 * result + (session != null ? session.hashCode() : 0);
		result = 31 * result + (exportEnabled ? 1 : 0);
		result = 31 * result + (format != null ? format.hashCode() : 0);
		result = 31 * result + (userKey != null ? userKey.hashCode() : 0);
		result = 31 * result + (sourceName != null ? sourceName.hashCode() : 0);
		result = 31 * result + (sortKey != null ? sortKey.hashCode() : 0);
		result = 31 * result + (locale != null ? locale.hashCode() : 0);
		result = 31 * result + (dateFormat != null ? dateFormat.hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		return result;
	}

	public int compareById(ReportExecution other)
	{
		// Uses String order on the ids and ignores every other field; a null id on either side
		// throws NullPointerException.
		return id.compareTo(other.id);
	}

	@Override
	public int compareTo(Object o)
	{
		// The raw Comparable passes an Object, so anything other than a ReportExecution throws
		// ClassCastException.
		return compareById((ReportExecution) o);
	}
}
