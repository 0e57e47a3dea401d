/*
 * Holds a report's named query results together with the report metadata, and marks one of them as
 * the primary result. Rows in one result can point into others for drilldown. Lists of row
 * references, built with createRowReference, are stored under synthetic keys from
 * createNewDrilldownMappingOfReferences and resolved later through getDrilldownForMapping. The key
 * counter and the mappings are bound to XML with the other fields, so an unmarshalled set keeps
 * its earlier keys and continues numbering where it stopped.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.ColumnSpec;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.generator.CalculatedValueDefinition;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataSet;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper class to manage collection of QueryResults, allowing references across multiple QueryResults to exist.
 * For example, one query's set of data could reference data in another, enabling drilldown.
 */
@XmlRootElement
public class QueryResultSet extends DataSet<QueryResult> {
	/**
	 * Both key kinds start with this token, so synthetic keys ("%q" plus a counter) and row
	 * references ("%r" plus a row number) share one prefix.
	 */
	public static final String INITIAL_TOKEN = "%";
	public static final String SYNTHETIC_LOOKUP_KEY = INITIAL_TOKEN+"q";
	public static final String DISCRETE_ROW_KEY = INITIAL_TOKEN+"r";
	
	@XmlElement private String reportTemplateKey;
	@XmlElement private String reportId;
	@XmlElement private String reportName;
	@XmlElement private String reportDescription;
	@XmlElement private String queryResultSetId;
	@XmlElement private I18nKey rangeAxisColumnName;
	@XmlElement private ReportDescriptor reportDescriptor;
	@XmlElement private String groovyScript;
	@XmlElement private String owner;
	@XmlElement private Map<String, List<String>> drilldownMappings;
	/**
	 * Next number for synthetic keys; it is bound to XML so that a restored set does not reissue
	 * keys already in drilldownMappings.
	 */
	@XmlElement private int syntheticRowCounter;
	/**
	 * The result is also stored in the keyed data set by add; this field only marks which entry is
	 * primary.
	 */
	@XmlElement private QueryResult primaryQueryResult;
	@XmlElement private String fromSavedReportId;
	@XmlElement private Map<String,Object> customizerPersistence;
	@XmlElement private List<ColumnSpec> seriesColumns;
	@XmlElement private List<DataColumn> seriesSegmentColumns;
    @XmlElement private String userReportDescription;
	@XmlElement private List<CalculatedValueDefinition> calculatedValueDefinitions;
	
	// used by the XML binding framework when unmarshalling
	protected QueryResultSet() {
		drilldownMappings = new HashMap<String, List<String>>();
		customizerPersistence = new HashMap<String,Object>();
		this.seriesColumns = new ArrayList<ColumnSpec>();
		this.seriesSegmentColumns = new ArrayList<DataColumn>();
		this.calculatedValueDefinitions = new ArrayList<CalculatedValueDefinition>();
	}

	public QueryResultSet(String queryResultSetId, String reportTemplateKey, String reportId,
			  String reportName, String reportDescription, String userReportDescription,
			  I18nKey rangeAxisColumnName, String owner, ReportDescriptor reportDescriptor,
			  String groovyScript, String fromSavedReportId,
			  List<CalculatedValueDefinition> calculatedValueDefinitions) {
		this.reportTemplateKey = reportTemplateKey;
		this.reportId = reportId;
		this.reportName = reportName;
		this.reportDescription = reportDescription;
		this.userReportDescription = userReportDescription;
		this.queryResultSetId = queryResultSetId;
		this.rangeAxisColumnName = rangeAxisColumnName;
		this.owner = owner;
		this.reportDescriptor = reportDescriptor;
		this.groovyScript = groovyScript;
		drilldownMappings = new HashMap<String, List<String>>();
		this.fromSavedReportId = fromSavedReportId;
		syntheticRowCounter = 0;
		customizerPersistence = new HashMap<String,Object>();

		// initialize with empty lists but will be replaced when explicitly set
		this.seriesColumns = new ArrayList<ColumnSpec>();
		this.seriesSegmentColumns = new ArrayList<DataColumn>();
		// Copies the caller's list, so later changes to that list do not reach this set; the
		// series lists, by contrast, are replaced outright by their setters.
		this.calculatedValueDefinitions = new ArrayList<CalculatedValueDefinition>(calculatedValueDefinitions);
	}

	public void add(String key, QueryResult queryResult, boolean isPrimaryQueryResult) {
		add(key, queryResult);
		// A later call with true replaces the earlier primary result; a call with false leaves it
		// unchanged.
		if(isPrimaryQueryResult)
			primaryQueryResult = queryResult;
	}

	public QueryResult getPrimaryQueryResult() {
		return primaryQueryResult;
	}
	
	public String getReportTemplateKey() {
		return reportTemplateKey;
	}

	public String getReportId() {
		return reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public String getReportDescription() {
		return reportDescription;
	}
	
	public String getId() {
		return queryResultSetId;
	}
	
	public I18nKey getRangeAxisColumnName() {
		return rangeAxisColumnName;
	}
	
	public ReportDescriptor getReportDescriptor() {
		return reportDescriptor;
	}
	
	public String getGroovyScript() {
		return groovyScript;
	}
	
	public String getFromSavedReportId() {
		return fromSavedReportId;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public List<String> getOptionalDataViews() {
		// Reads the raw config selection and casts it, unchecked, to a list of view keys.
		return (List<String>)getReportDescriptor().getReportConfigSelectionValue("optionalDataViews");
	}
	
	public Map<String, DataViewFormat> getDataViewFormats() {
		Map<String, DataViewFormat> dataViewFormats = new HashMap<String, DataViewFormat>();
		List<String> dataViewFormatKeys = (List<String>)getReportDescriptor().getReportConfigSelectionValue("reportChartFormat");
		// Only the first selected chart format key is used, stored under "reportChart"; with no
		// selection the map is returned empty.
		if(dataViewFormatKeys != null)
			dataViewFormats.put("reportChart", DataViewFormat.valueOfKey(dataViewFormatKeys.get(0)));
		return dataViewFormats;
	}
	
	/**
	 * A globally unique id for a query result set.
	 */
	public static String generateQueryResultSetId() {
		// A random UUID string, so ids need no shared counter.
		return UUID.randomUUID().toString();
	}
	
	/**
	 * This creates a new unique synthetic row name to be used in the generator to query the row number.
	 * 
	 * @param rowReferences the row references mapped to the new key
	 * @return the new synthetic key
	 */
	public String createNewDrilldownMappingOfReferences(List<String> rowReferences) {
		// Post-increment: with the counter at 0 this returns "%q0" and leaves the counter at 1, so
		// keys are unique within this set.
		String key = SYNTHETIC_LOOKUP_KEY+(syntheticRowCounter++);
		drilldownMappings.put(key, rowReferences);
		return key;
	}
	
	public String createNewDrilldownMappingOfReferences(String[] rowReferences) {
		// Arrays.asList wraps the array without copying, so the stored mapping is fixed-size and
		// reflects later writes to the caller's array.
		return createNewDrilldownMappingOfReferences(Arrays.asList(rowReferences));
	}
	
	public static String createRowReference(int rowNum) {
		// For example, rowNum 5 gives "%r5".
		return DISCRETE_ROW_KEY+rowNum;
	}
	
	public List<String> getDrilldownForMapping(String mappingId) {
		// Returns null for a key that was never created here.
		return drilldownMappings.get(mappingId);
	}

	public void prepareToSerialize() {
		// Delegates to every contained result; the set adds no step of its own.
		for(Map.Entry<String,QueryResult> entry : getDataSet().entrySet()) {
			entry.getValue().prepareToSerialize();
		}
	}
	
	public Map<String,I18nKey> getColumnNameMapping() {
		// Built anew on every call: the fixed date-part keys go in first, then each contained
		// result adds mappings for its query columns.
		Map<String,I18nKey> ret = new HashMap<String,I18nKey>();
		ret.put("year", CommonI18nKeys.yearKey);
		ret.put("month", CommonI18nKeys.monthKey);
		ret.put("week", CommonI18nKeys.weekKey);
		ret.put("day", CommonI18nKeys.dayKey);
		ret.put("quarter", CommonI18nKeys.quarterKey);
		for(Map.Entry<String,QueryResult> entry : getDataSet().entrySet()) {
			String name = entry.getKey();
			QueryResult qr = get(name);
			AppUtil.addColumnI18nMappings(ret, qr.getQueryQueryColumns());
		}
		return ret;
	}

	public Map<String,Object> getCustomizerPersistence() {
		// Returns the live map, so callers can store customizer state directly in it.
		return customizerPersistence;
	}

	public void setCustomizerPersistence(Map<String,Object> customizerPersistence) {
		this.customizerPersistence = customizerPersistence;
	}

	public String getUserNameForColumn(DataColumn column, ReportContext2 ctx) {
		// Looks up by the column's canonical name and falls back to the column's plain name when
		// no key maps it; each call rebuilds the full mapping.
		I18nKey key = getColumnNameMapping().get(column.getCanonicalName());
		if(key != null)
			return ctx.getText(key.getKey());
		else
			return column.getName();
	}
	
	public List<ColumnSpec> getSeriesColumns() {
		return seriesColumns;
	}
	
	public void setSeriesColumns(List<ColumnSpec> seriesColumns) {
		// Keeps the caller's list itself rather than a copy.
		this.seriesColumns = seriesColumns;
	}

	public List<DataColumn> getSeriesSegmentColumns() {
		return seriesSegmentColumns;
	}

	public void setSeriesSegmentColumns(List<DataColumn> seriesSegmentColumns) {
		// Stores the given list by reference, like setSeriesColumns.
		this.seriesSegmentColumns = seriesSegmentColumns;
	}


	// allows overriding the report name
	public void setReportName(String reportName) {
		this.reportName = reportName;
		
		
	}

    public String getUserReportDescription() {
        return userReportDescription;
    }

    public void setUserReportDescription(String userReportDescription) {
        this.userReportDescription = userReportDescription;
    }

	public List<CalculatedValueDefinition> getCalculatedValueDefinitions() {
		return calculatedValueDefinitions;
	}

	public List<String> getCalculatedValuesList() {
		// Builds a new list holding only the definition keys, in definition order, so changes to
		// it do not touch the definitions.
		List<String> ret = new ArrayList<String>();
		for(CalculatedValueDefinition def : calculatedValueDefinitions) {
			ret.add(def.getKey());
		}
		return ret;
	}

}
