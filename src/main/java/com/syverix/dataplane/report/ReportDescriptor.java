/*
 * Holds the full description of a report: query configurations, the jqlQueries strings,
 * configuration selections, chosen views, the parsed date range and time period, and display
 * switches. The field annotations make JAXB serialize the fields directly, each under its field
 * name. Values are fixed at construction, since there are no setters. The constructor stores each
 * argument as given and the getters return the same references, so changes to a passed collection
 * show through this object.
 */
package com.syverix.dataplane.report;

import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains the report configuration selections, the JQL queries and the list
 * of QueryConfigs that describe a report.
 */
@XmlRootElement
public class ReportDescriptor {
    @XmlElement
    private List<QueryConfig> queryConfigs;
    @XmlElement private List<String> jqlQueries;
    @XmlElement private I18nKey configuredColumnNameKey;
    @XmlElement private I18nKey configuredDateBasisKey;
    /**
     * Selections are held in two forms: this map from key to selected values, and the list below
     * of ReportConfigSelection objects. The constructor's reportConfigSelectionMap parameter fills
     * this field, so the XML element takes the field's name.
     */
    @XmlElement private Map<String, List<String>> reportConfigSelections;
    @XmlElement private List<ReportConfigSelection> reportConfigSelectionList;
    @XmlElement private List<I18nKey> selectedViewNameList;
    @XmlElement private ParsedDateRange parsedDateRange;
    @XmlElement private QueryTimePeriod queryTimePeriod;
    @XmlElement private String reportByLine;
    @XmlElement private int maxCategories;
    @XmlElement private boolean autoDescriptionEnabled;
    @XmlElement private boolean userDescriptionEnabled;
    @XmlElement private boolean hideZeroValues;
    @XmlElement private boolean displayValues;

    /**
     * Performs no copying or checks: null collections are stored as null, and the two selection
     * lookups then need their map or list to be non-null.
     */
    public ReportDescriptor(List<QueryConfig> queryConfigs, List<String> jqlQueries, I18nKey configuredColumnNameKey,
            I18nKey configuredDateBasisKey, Map<String, List<String>> reportConfigSelectionMap, 
            List<ReportConfigSelection> reportConfigSelectionList, List<I18nKey> selectedViewNameList,
            ParsedDateRange parsedDateRange, QueryTimePeriod queryTimePeriod, String reportByLine, int maxCategories,
            boolean autoDescriptionEnabled, boolean userDescriptionEnabled, boolean hideZeroValues, boolean displayValues) {
        this.queryConfigs = queryConfigs;
        this.jqlQueries = jqlQueries;
        this.configuredColumnNameKey = configuredColumnNameKey;
        this.configuredDateBasisKey = configuredDateBasisKey;
        this.reportConfigSelections = reportConfigSelectionMap;
        this.reportConfigSelectionList = reportConfigSelectionList;
        this.selectedViewNameList = selectedViewNameList;
        this.parsedDateRange = parsedDateRange;
        this.queryTimePeriod = queryTimePeriod;
        this.reportByLine = reportByLine;
        this.maxCategories = maxCategories;
        this.autoDescriptionEnabled = autoDescriptionEnabled;
        this.userDescriptionEnabled = userDescriptionEnabled;
        this.hideZeroValues = hideZeroValues;
        this.displayValues = displayValues;
    }
    
    public Map<String, List<String>> getReportConfigSelections() {
        return this.reportConfigSelections;
    }
    
    /**
     * Consults only the map; a key absent from it returns null, even if the list holds a selection
     * with that key.
     */
    public List<String> getReportConfigSelectionValue(String key) {
        return this.reportConfigSelections.get(key);
    }
    
    /**
     * Scans the list in order and returns the first entry whose key equals the argument, or null
     * when none matches; the map is not consulted.
     */
    public ReportConfigSelection getReportConfigSelection(String key) {
        for (ReportConfigSelection reportConfigSelection : this.reportConfigSelectionList) {
            if (reportConfigSelection.getKey().equals(key)) {
                return reportConfigSelection;
            }
        }
        return null;
    }

    public List<QueryConfig> getQueryConfigs() {
        return queryConfigs;
    }

    public List<String> getJqlQueries() {
        return jqlQueries;
    }
    
    public ParsedDateRange getParsedDateRange() {
        return parsedDateRange;
    }

    public I18nKey getConfiguredColumnNameKey() {
        return configuredColumnNameKey;
    }

    public I18nKey getConfiguredDateBasisKey() {
        return configuredDateBasisKey;
    }

    public List<I18nKey> getSelectedViewNameList() {
        return this.selectedViewNameList;
    }

    public QueryTimePeriod getQueryTimePeriod() {
        return queryTimePeriod;
    }

    public String getReportByLine() {
        return reportByLine;
    }
    
    public int getMaxCategories() {
        return maxCategories;
    }
    
    public boolean isAutoDescriptionEnabled() {
        return autoDescriptionEnabled;
    }
    
    public boolean isUserDescriptionEnabled() {
        return userDescriptionEnabled;
    }
    
    public boolean isHideZeroValues() {
        return hideZeroValues;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }
}
