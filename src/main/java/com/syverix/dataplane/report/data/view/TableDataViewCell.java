/*
 * Holds one table cell: display text, a separate sort value, drill-down and link targets, inline
 * CSS properties, and class strings for the cell and its value. Fields serialize under one-letter
 * XML element names (v, s, d, u, c, q, z), and the JSON annotation omits null fields.
 */
package com.syverix.dataplane.report.data.view;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A single cell of a table data view.
 *
 */
@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TableDataViewCell implements Comparable {

	@XmlElement(name="v")
    private String value;
    
    @XmlElement(name="s")
    private Comparable sortValue;
    
    @XmlElement(name="d")
    private String drilldown;
    
    @XmlElement(name="u")
    private String url;
    
    @XmlElement(name="c")
    private Map<String, String> cssProperties;

	@XmlElement(name="q")
    private String cellClasses;
    
	@XmlElement(name="z")
    private String valueClasses;

    public TableDataViewCell(String value, Comparable sortValue, String drilldown, String url, Map<String, String> cssProperties, String cellClasses, String valueClasses) {
    	this.value = value;
        this.sortValue = sortValue;
        this.drilldown = drilldown;
        this.url = url;
        this.cssProperties = cssProperties;
        this.cellClasses = cellClasses;
        this.valueClasses = valueClasses;
    }

    public String getValue() {
        return value;
    }

    public Comparable getSortValue() {
        return sortValue;
    }

    public String getDrilldown() {
        return drilldown;
    }

    public String getUrl() {
        return url;
    }
    
    public String getCellClasses() {
        return cellClasses;
    }

    public String getValueClasses() {
        return valueClasses;
    }
    
    public Map<String, String> getCssProperties() {
        return cssProperties;
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public int compareTo(Object obj) {
        return value.compareTo(obj != null ? ((TableDataViewCell) obj).value : null);
    }

}
