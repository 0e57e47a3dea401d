/*
 * Describes one report column: its name, a lowercased canonical form of the name for
 * case-insensitive matching, and a DataColumnType that converts raw cell strings into display
 * values. It also holds sorting, visibility, drilldown and total-row settings. Every constructor
 * funnels into the six-argument init, which sets the name and canonical name and then calls the
 * type-level init. setName and readResolve keep the canonical name in step with the name. Static
 * helpers turn column lists into name lists, and equals and hashCode compare the same six fields.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.report.ReportFormat;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataColumns are wrappers around a column name string and a {@link DataColumnType}, plus other properties
 * like whether the column should be hidden, its sort column and default sort order, and its display total.
 */
@XmlRootElement
public class DataColumn {

    /**
     * These defaults are already lowercase, so each equals its own canonical form; through
     * equals(String) a column named "WeekOfYear" matches DEFAULT_WEEK_COLUMN_NAME.
     */
    public static final String DEFAULT_DAY_COLUMN_NAME = "day";

    public static final String DEFAULT_WEEK_COLUMN_NAME = "weekofyear";
    public static final String DEFAULT_MONTH_COLUMN_NAME = "month";
    public static final String DEFAULT_QUARTER_COLUMN_NAME = "quarter";
    public static final String DEFAULT_YEAR_COLUMN_NAME = "year";

    public static final String DEFAULT_STAT_MIN_COLUMN_NAME = "stat_min";
    public static final String DEFAULT_STAT_MAX_COLUMN_NAME = "stat_max";
    public static final String DEFAULT_STAT_AVE_COLUMN_NAME = "stat_ave";
    public static final String DEFAULT_NUM_ISSUES_COLUMN_NAME = "num_issues";

    /**
     * name of the column
     */
    @XmlElement
    private String name;

    /**
     * column name in a canonical form (ignoring case) for use as an identifier
     */
    private transient String canonicalName;

    @XmlElement
    private DataColumnType type;

    @XmlElement
    private boolean hidden;

    /**
     * Column name to use when sorting.
     */
    @XmlElement
    private String sortColumnName;

    /**
     * Boxed, so it may be null; equals and hashCode treat null as a value of its own.
     */
    @XmlElement
    private Boolean renderDrilldownLink;

    /**
     * Set to ASCENDING when the column is built with the two- or three-argument constructor.
     */
    @XmlElement
    private DataColumnSortOrder defaultSortOrder;

    /**
     * What if anything to display in the total row
     */
    @XmlElement
    private String displayTotal;

    /**
     * When true, the total cannot be calculated for this column.
     */
    private transient boolean disableTotalCalculation;

    /**
     * Indicates whether this column is a "title column" i.e. a column that holds the title of rows.
     */
    @XmlElement
    private boolean titleColumn;

    private static final Logger log = LoggerFactory.getLogger(DataColumn.class);

    /*  Constructor & Init methods  */

    public DataColumn(DataColumn src)
    {
        // Runs the full init with the source's values, so the canonical name is recomputed rather
        // than copied.
        this(src.name, src.type, src.hidden, src.sortColumnName, src.defaultSortOrder, src.renderDrilldownLink);
    }

    public DataColumn(String name, DataColumnType type)
    {
        this(name,type,false);
    }

    public DataColumn(String name, DataColumnType type, boolean hidden)
    {
        // Defaults: no sort column, ascending order and no drilldown link; displayTotal ends up
        // null through the six-argument init.
        this(name,type,hidden,null, DataColumnSortOrder.ASCENDING, false);
    }

    public DataColumn(String name, DataColumnType type, boolean hidden, String sortColumnName,
                      DataColumnSortOrder defaultSortOrder, Boolean renderDrilldownLink)
    {
        init(name,type,hidden,sortColumnName,defaultSortOrder,renderDrilldownLink);
    }

    /**
     * Initialize column; will leave name already set from constructor.
     */
    public void init(DataColumnType type, boolean hidden, String sortColumnName,
                     DataColumnSortOrder defaultSortOrder, Boolean renderDrilldownLink,
                     String displayTotal)
    {

        // Leaves name and canonicalName untouched, so a column can be reconfigured without
        // renaming it; every argument, a null displayTotal included, replaces the current value.
        this.type = type;
        this.hidden = hidden;
        this.sortColumnName = sortColumnName;
        this.defaultSortOrder = defaultSortOrder;
        this.renderDrilldownLink = renderDrilldownLink;
        this.displayTotal = displayTotal;

    }

    public void init(String name, DataColumnType type, boolean hidden, String sortColumnName,
                     DataColumnSortOrder defaultSortOrder)
    {
        init(name,type,hidden,sortColumnName,defaultSortOrder,false);
    }

    public void init(String name, DataColumnType type, boolean hidden, String sortColumnName,
                     DataColumnSortOrder defaultSortOrder, Boolean renderDrilldownLink)
    {

        this.name = name;
        // The canonical name has to be recomputed whenever the name changes, because
        // equals(String) and getCanonicalNames read it rather than the name.
        this.canonicalName = toCanonicalName(this.name);

        // Passes null for displayTotal, so initializing through this overload clears any total
        // text.
        init(type,hidden,sortColumnName,defaultSortOrder,renderDrilldownLink,null);

    }

	/*
	 * Methods dealing with name and naming
     */

    public boolean equals(String columnName)
    {
        // Case-insensitive match: a column named "Month" equals "MONTH". A column with a null name
        // also equals a null argument, because both canonicalize to the same value.
        return (this.canonicalName.equals(DataColumn.toCanonicalName(columnName)));
    }

    public static String toCanonicalName(String columnName) {
        // Null maps to an empty string instead of throwing, so absent names can still be compared.
        return columnName != null ? columnName.toLowerCase() : "";
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
        this.canonicalName = toCanonicalName(name);
    }

	/*
	 * Simple getters and setters
	 */

    public void setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
    }

    public DataColumnType getType()
    {
        return this.type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setType(DataColumnType type)
    {
        this.type = type;
    }

    public String getSortColumnName()
    {
        return this.sortColumnName;
    }

    public DataColumnSortOrder getDefaultSortOrder()
    {
        return this.defaultSortOrder;
    }

    public Boolean getRenderDrilldownLink()
    {
        return this.renderDrilldownLink;
    }

    public void setRenderDrilldownLink(Boolean renderDrillDownLink)
    {
        this.renderDrilldownLink = renderDrillDownLink;
    }
    /**
     * toDisplayValue takes its format from this method, so cells rendered that way are plain text
     * unless a caller picks a format through toDisplayValueWithSpecificDisplayFormat.
     */
    public DisplayFormat getDisplayFormat()
    {
        return DisplayFormat.PLAIN_TEXT;
    }

	/*
	 * Methods to interact with the DataColumnType of this column
	 */

    public String toDisplayValue(String cellContentsString, ReportRenderState reportContext, ReportFormat reportFormat) throws RenderingPermissionException
    {

        DisplayFormat displayFormat = getDisplayFormat();
        return toDisplayValueWithSpecificDisplayFormat(cellContentsString, displayFormat, reportContext, reportFormat);

    }

    public String toDisplayValueWithSpecificDisplayFormat(String cellContentsString, DisplayFormat displayFormat,
                                                          ReportContext2 appContext, ReportFormat reportType) throws RenderingPermissionException
    {
        // The conversion itself is delegated to the column's DataColumnType, which receives the
        // chosen format, context and report format.
        return getType().toDisplayValue(cellContentsString, displayFormat, appContext,reportType);
    }

	/*
	 * Methods to create list of names from list of columns
	 */

    private static List<String> getNames(List<DataColumn> dataColumns, boolean useCanonicalNames)
    {
        // A null list gives a new empty list rather than null, so callers can iterate without
        // checking.
        if (dataColumns == null)
        {
            return new ArrayList<String>();
        }

        // Keeps input order and duplicates, giving one entry per column.
        List<String> names = new ArrayList<String>(dataColumns.size());
        for (DataColumn dataColumn : dataColumns) {
            names.add(useCanonicalNames ? dataColumn.getCanonicalName() : dataColumn.getName());
        }

        return names;
    }

    public static List<String> getNames(List<DataColumn> dataColumns)
    {
        return getNames(dataColumns,false);
    }

    public static List<String> getCanonicalNames(List<DataColumn> dataColumns)
    {
        return getNames(dataColumns,true);
    }

	/*
	 * Methods to access display total
	 */

    public String getDisplayTotal()
    {
        return displayTotal;
    }

    public void setDisplayTotal(String displayTotal)
    {
        this.displayTotal = displayTotal;
    }

    /**
     * One-way switch: no method in this class turns total calculation back on for an instance.
     */
    public void disableTotalCalculation()
    {
        disableTotalCalculation = true;
    }

    public boolean isEnableTotalCalculation()
    {
        return !disableTotalCalculation;
    }

    public boolean isTitleColumn()
    {
        return titleColumn;
    }

    public void setTitleColumn(boolean titleColumn)
    {
        this.titleColumn = titleColumn;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public String getNameAndTypeString() {
        // Calls type.toString() directly, so the type must be set before this is used.
        return name + "(" + type.toString() + ")";
    }

    /**
     * Restores the transient canonical name after deserialization.
     * @return Object (this) - deserialized object with field set to be processed.
     */
    protected Object readResolve() {
        // Rebuilds the transient canonical name from the name, so name matching works again on the
        // restored instance.
        this.canonicalName = DataColumn.toCanonicalName(this.name);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataColumn that = (DataColumn) o;

        // Compares the same six fields that hashCode combines; displayTotal, titleColumn and the
        // transient fields are ignored, so columns that differ only in those are equal.
        if (hidden != that.hidden) {
            return false;
        }
        if (defaultSortOrder != null ? !defaultSortOrder.equals(that.defaultSortOrder)
                : that.defaultSortOrder != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (renderDrilldownLink != null ? !renderDrilldownLink.equals(that.renderDrilldownLink)
                : that.renderDrilldownLink != null) {
            return false;
        }
        if (sortColumnName != null ? !sortColumnName.equals(that.sortColumnName)
                : that.sortColumnName != null) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination. For example, with every field null or false
        // except hidden=true, the running result goes 0, 0, 1, 31, 961 and ends at 961*31=29791.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (hidden ? 1 : 0);
        result = 31 * result + (sortColumnName != null ? sortColumnName.hashCode() : 0);
        result = 31 * result + (renderDrilldownLink != null ? renderDrilldownLink.hashCode() : 0);
        result = 31 * result + (defaultSortOrder != null ? defaultSortOrder.hashCode() : 0);
        return result;
    }
}
