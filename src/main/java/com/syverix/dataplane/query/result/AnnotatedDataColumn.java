/*
 * Extends DataColumn with metadata that records what a calculated column was built on: the source
 * column's index, the ID, field object, field type and column type of a synthetic custom field,
 * and a calculated value ID. Each extra field has only a plain setter and getter with no checks
 * and no link to the others, so callers fill them in after construction.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * This column provides extra metadata so we can remember
 * what a "calculated" column was actually built on.
 */
public class AnnotatedDataColumn extends DataColumn {
    /**
     * All six extra fields are marked with XStreamOmitField, so XStream leaves them out of its
     * serialized form and they are not carried through it.
     */
    @XStreamOmitField
	private int sourceColumn;
    @XStreamOmitField
	private Long syntheticCustomFieldId;
    @XStreamOmitField
	private Long calculatedValueId;
    @XStreamOmitField
	private CustomField syntheticCustomField;
    @XStreamOmitField
	private CustomFieldType syntheticCustomFieldType;
    @XStreamOmitField
	private DataColumnType syntheticDataColumnType;

	/**
	 * Passes every argument straight to DataColumn; the annotation fields start at 0 or null until
	 * their setters are called.
	 */
	public AnnotatedDataColumn(String name, DataColumnType type, boolean hidden, String sortColName, DataColumnSortOrder defaultSortOrder, Boolean drilldownLinks) {
		super(name, type, hidden, sortColName, defaultSortOrder, drilldownLinks);
	}

	public void setSourceColumn(int sourceColumn) {
		this.sourceColumn = sourceColumn;
	}

	public void setSyntheticCustomFieldId(Long syntheticCustomFieldId) {
		this.syntheticCustomFieldId = syntheticCustomFieldId;
	}
	
	public void setSyntheticCustomField(CustomField field) {
		syntheticCustomField = field;
	}
	
	public void setSyntheticCustomFieldType(CustomFieldType type) {
		syntheticCustomFieldType = type;
	}
	
	public void setSyntheticDataColumnType(DataColumnType type) {
		syntheticDataColumnType = type;
	}
	
	public int getSourceColumn() {
		return sourceColumn;
	}

	public Long getSyntheticCustomFieldId() {
		return syntheticCustomFieldId;
	}

	public void setCalculatedValueId(Long calculatedValueId) {
		this.calculatedValueId = calculatedValueId;
	}

	public Long getCalculatedValueId() {
		return calculatedValueId;
	}
	
	public CustomField getSyntheticCustomField() {
		return syntheticCustomField;
	}
	
	public CustomFieldType getSyntheticCustomFieldType() {
		return syntheticCustomFieldType;
	}
	
	public DataColumnType getSyntheticDataColumnType() {
		return syntheticDataColumnType;
	}
	
	/**
	 * Returns only the column name, so log lines and string joins show the name without any of the
	 * annotation data.
	 */
	public String toString() {
		return getName();
	}
}
