/*
 * Describes one result column of a query view: its SQL expression, translatable display key,
 * optional outer column, optional synthetic custom field and calculated value ids, and a list of
 * flags. The constructors form a chain that fills in defaults and ends in the widest one. That
 * constructor derives DataColumn's hidden and drilldown settings from the flags. Flag tests such
 * as isPivot read the list. getDisplayName can prefix the key with localized text from a lazily
 * cached, class-wide I18nResolver.
 */
package com.syverix.dataplane.query.views;

import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryColumn extends DataColumn {
    /**
     * Flags go through a fresh array and list, so addFlag on the copy leaves the source alone; the
     * outer column and display key are shared references. A source holding DEFAULT passes it on as
     * an explicit flag.
     */
    public QueryColumn(final QueryColumn source)
    {
        this(source.expression, source.getName(), source.displayName, source.getType(), source.outerColumn,
                source.getSortColumnName(), source.getDefaultSortOrder(), source.getSyntheticCustomFieldId(),
                source.getCalculatedValueId(), source.flags.toArray(new QueryColumnFlag[source.flags.size()]));
    }

    /**
     * Shortest form: no outer column, no sort column, ascending default order, and no flags, so
     * only DEFAULT is stored.
     */
    public QueryColumn(final String expression, final String name, final I18nKey displayName, final DataColumnType type)
    {
        this(expression, name, displayName, type, null);
    }

    public QueryColumn(final String expression, final String name, final I18nKey displayName, final DataColumnType type,
                       final QueryColumn outerColumn, final QueryColumnFlag... flags)
    {
        this(expression, name, displayName, type, outerColumn, null, DataColumnSortOrder.ASCENDING, flags);
    }

    public QueryColumn(final String expression, final String name, final I18nKey displayName, final DataColumnType type,
                       final QueryColumn outerColumn, final String sortColumnName,
                       final DataColumnSortOrder defaultSortOrder, final QueryColumnFlag... flags)
    {
        this(expression, name, displayName, type, outerColumn, sortColumnName, defaultSortOrder, null, flags);
    }

    public QueryColumn(final String expression, final String name, final I18nKey displayName, final DataColumnType type,
                       final QueryColumn outerColumn, final String sortColumnName,
                       final DataColumnSortOrder defaultSortOrder,
                       final Long syntheticCustomFieldId, final QueryColumnFlag... flags)
    {
        this(expression, name, displayName, type, outerColumn, sortColumnName, defaultSortOrder, syntheticCustomFieldId,
                null, flags);
    }

    public QueryColumn(final String expression, final String name, final I18nKey displayName, final DataColumnType type,
                       final QueryColumn outerColumn, final String sortColumnName,
                       final DataColumnSortOrder defaultSortOrder,
                       final Long syntheticCustomFieldId, final Long calculatedValueId,
                       final QueryColumnFlag... flags)
    {
        // Hidden and drilldown are read from the flags once, here. isHidden is overridden to read
        // the list, so a later addFlag(HIDDEN) changes isHidden, but the drilldown value handed to
        // DataColumn stays as constructed.
        super(name, type, Arrays.asList(flags).contains(QueryColumnFlag.HIDDEN),
                sortColumnName, defaultSortOrder, Arrays.asList(flags).contains(QueryColumnFlag.RENDER_DRILLDOWN_LINK));
        this.displayName = displayName;
        this.expression = expression;
        this.syntheticCustomFieldId = syntheticCustomFieldId;
        this.calculatedValueId = calculatedValueId;

        this.flags = new ArrayList<QueryColumnFlag>();

        // The list is never left empty: a column built without flags carries DEFAULT, which then
        // also counts in equals.
        if (flags.length == 0)
            this.flags.add(QueryColumnFlag.DEFAULT);
        else
            this.flags.addAll(Arrays.asList(flags));

        this.outerColumn = outerColumn;
    }

    public I18nKey getDisplayName() {
        // The new key is the localized prefix, a space, then the raw key of the stored name, not
        // its translated text; the stored name is unchanged.
        if (hasFlag(QueryColumnFlag.PREPREND_DELTA_TO_DISPLAY_NAME)) {
            return new I18nKey(
                    getI18nResolver().getText("com.syverix.dataplane.builtin.reports.column.ColumnDeltaPlusMinusPrefix") + " " +
                            this.displayName.getKey());
        } else {
            return this.displayName;
        }
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Long getSyntheticCustomFieldId() {
        return syntheticCustomFieldId;
    }

    public Long getCalculatedValueId() {
        return calculatedValueId;
    }

    public Boolean getDoNotHoist() {
        return flags.contains(QueryColumnFlag.DO_NOT_HOIST);
    }

    public boolean isPivot() {
        return flags.contains(QueryColumnFlag.PIVOT);
    }

    public boolean isAggregate() {
        return flags.contains(QueryColumnFlag.AGGREGATE);
    }

    @Override
    public boolean isHidden() {
        return flags.contains(QueryColumnFlag.HIDDEN);
    }

    public boolean hasFlag(QueryColumnFlag flag) {
        return flags.contains(flag);
    }

    public QueryColumn getOuterColumn() {
        return outerColumn;
    }

    /**
     * Appends without checking for duplicates, and leaves DEFAULT in place if present.
     */
    public void addFlag(QueryColumnFlag flag) {
        this.flags.add(flag);
    }

    @Override
    public String toString() {
        // Includes the outer column's own toString, so a chain of outer columns prints nested.
        return "QueryColumn[" + this.displayName.getKey() + "," +
                this.expression + "," +
                (this.outerColumn != null ? this.outerColumn.toString() : "null") + "," +
                this.flags.toString() + "]";
    }

    /**
     * The first call fetches the component registered as 'i18nResolver' from the plugin container
     * and stores it in the static field; later calls from any column reuse it. The local variable
     * shadows the field, hence the class-qualified assignment.
     */
    private static I18nResolver getI18nResolver() {
        if (i18nResolver != null) {
            return i18nResolver;
        }

        I18nResolver i18nResolver = ArsenalePluginContainerManager.getInstance().getComponent("i18nResolver", I18nResolver.class);
        QueryColumn.i18nResolver = i18nResolver;
        return i18nResolver;
    }

    /**
     * Compares the display key, expression, flag list (order and duplicates count), outer column
     * recursively, and both ids. Values passed to the DataColumn constructor, such as name, type
     * and sort settings, are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueryColumn that = (QueryColumn) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) return false;
        if (expression != null ? !expression.equals(that.expression) : that.expression != null) return false;
        if (flags != null ? !flags.equals(that.flags) : that.flags != null) return false;
        if (outerColumn != null ? !outerColumn.equals(that.outerColumn) : that.outerColumn != null) return false;
        if (syntheticCustomFieldId != null ? !syntheticCustomFieldId.equals(that.syntheticCustomFieldId) : that.syntheticCustomFieldId != null)
            return false;

        if (calculatedValueId != null ? !calculatedValueId.equals(that.calculatedValueId) : that.calculatedValueId != null)
            return false;

        return true;
    }

    /**
     * Built from the same six fields as equals, so equal columns hash alike.
     */
    @Override
    public int hashCode() {
        int result = displayName != null ? displayName.hashCode() : 0;
        result = 31 * result + (expression != null ? expression.hashCode() : 0);
        result = 31 * result + (outerColumn != null ? outerColumn.hashCode() : 0);
        result = 31 * result + (syntheticCustomFieldId != null ? syntheticCustomFieldId.hashCode() : 0);
        result = 31 * result + (calculatedValueId != null ? calculatedValueId.hashCode() : 0);
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        return result;
    }

    private I18nKey displayName;
    private String expression;
    private QueryColumn outerColumn;
    private Long syntheticCustomFieldId;
    private Long calculatedValueId;
    /**
     * XStream writes each flag as its own 'flag' element with no wrapping list element.
     */
    @XStreamImplicit(itemFieldName = "flag")
    private List<QueryColumnFlag> flags;
    /**
     * Class-wide cache filled on first use by getI18nResolver.
     */
    private static transient I18nResolver i18nResolver;
}
