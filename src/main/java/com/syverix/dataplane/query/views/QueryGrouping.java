/*
 * Groups one or more query columns under a key and a translatable display key. Each grouping is
 * tied to the view that supplies it and an optional dependent view, and carries a required marker,
 * a view type and flags. The display-name methods append a localized historical suffix when the
 * flag is set. Static helpers collect primary columns, meaning the first of each grouping's array,
 * from lists of groupings.
 */
package com.syverix.dataplane.query.views;

import com.syverix.dataplane.TextProvider;
import com.syverix.dataplane.ViewType;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryGrouping {
    public enum Flag {
        APPEND_HISTORICAL_TO_DISPLAY_NAME
    }

    public QueryGrouping(final String key, final I18nKey displayName, final QueryColumn[] columns, final QueryView queryView,
                         final QueryView dependentQueryView,
                         final ViewType type) {
        // Sets required to false and passes no flags.
        this(key, displayName, columns, queryView, dependentQueryView, false, type);
    }

    /**
     * Shares the column array, key and view references with the source; only the flag set is
     * rebuilt.
     */
    public QueryGrouping(final QueryGrouping cloneBase) {
        this(cloneBase.key, cloneBase.displayName, cloneBase.columns, cloneBase.queryView,
                cloneBase.dependentQueryView, cloneBase.required, cloneBase.type,
                cloneBase.flags.toArray(new Flag[cloneBase.flags.size()]));
    }

    public QueryGrouping(final String key, final I18nKey displayName, final QueryColumn[] columns, final QueryView queryView,
                         final QueryView dependentQueryView,
                         final Boolean required, final ViewType type, final Flag ... flags) {
        // Checked first because both getDisplayName variants dereference it; null key, columns and
        // views are accepted.
        if (displayName == null) {
            throw new IllegalArgumentException("Name supplied for query grouping " + key + " must not be null");
        }
        this.key = key;
        this.displayName = displayName;
        this.columns = columns;
        this.queryView = queryView;
        this.dependentQueryView = dependentQueryView;
        this.required = required;
        this.type = type;
        this.flags = new HashSet<Flag>();
        // A null flags array, possible when a caller passes null explicitly to the varargs, leaves
        // the set empty.
        if (flags != null) {
            this.flags.addAll(Arrays.asList(flags));
        }
    }

    public String getKey() {
        return key;
    }

    public I18nKey getDisplayName(final I18nResolver i18nResolver) {
        // Builds a new key from the raw key, a space and the translated historical suffix; the
        // stored name is not changed.
        if (hasFlag(Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME)) {
            return new I18nKey(displayName.getKey() + " " + i18nResolver.getText(
                    "com.syverix.dataplane.historicalSuffix"));
        } else {
            return displayName;
        }
    }

    /**
     * Same result as the I18nResolver variant, with the suffix text taken from the TextProvider.
     */
    public I18nKey getDisplayName(final TextProvider textProvider) {
        if (hasFlag(Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME)) {
            return new I18nKey(displayName.getKey() + " " + textProvider.getText(
                    "com.syverix.dataplane.historicalSuffix"));
        } else {
            return displayName;
        }
    }

    public I18nKey getDisplayKey() {
        return this.displayName;
    }

    /**
     * Translates the possibly suffixed key through I18nKey.toText, whereas the TextProvider
     * variant asks the provider to translate the key.
     */
    public String getDisplayText(final I18nResolver i18nResolver) {
        return getDisplayName(i18nResolver).toText(i18nResolver);
    }

    public String getDisplayText(final TextProvider textProvider) {
        return textProvider.getText(getDisplayName(textProvider));
    }

    public ViewType getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so changes made through it are seen by this grouping and by
     * any copy sharing it.
     */
    public QueryColumn[] getColumns() {
        return columns;
    }

    /**
     * The first column is the primary one; an empty array makes this throw
     * ArrayIndexOutOfBoundsException.
     */
    public QueryColumn getPrimaryColumn()
    {
        return columns[0];
    }

    /**
     * Columns compare element by element. Flags are not compared, so groupings differing only in
     * APPEND_HISTORICAL_TO_DISPLAY_NAME are equal and hash alike.
     */
    @Override
    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final QueryGrouping that = (QueryGrouping) o;

        if (!Arrays.equals(columns, that.columns)) return false;
        if (dependentQueryView != null ? !dependentQueryView.equals(that.dependentQueryView) : that.dependentQueryView != null)
            return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) return false;
        if (queryView != null ? !queryView.equals(that.queryView) : that.queryView != null) return false;
        if (required != null ? !required.equals(that.required) : that.required != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    /**
     * Keeps column order; the boolean picks DataColumn's canonical names or the plain names.
     */
    private List<String> getColumnNames(boolean canonicalName) {
        final List<String> columnNames = new ArrayList<String>(columns.length);

        for (final QueryColumn queryColumn : columns) {
            columnNames.add(canonicalName? queryColumn.getCanonicalName() : queryColumn.getName());
        }
        return columnNames;
    }

    public List<String> getCanonicalColumnNames() {
        return getColumnNames(true);
    }

    public QueryView getQueryView() {
        return queryView;
    }

    public QueryView getDependentQueryView() {
        return dependentQueryView;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (columns != null ? Arrays.hashCode(columns) : 0);
        result = 31 * result + (queryView != null ? queryView.hashCode() : 0);
        result = 31 * result + (dependentQueryView != null ? dependentQueryView.hashCode() : 0);
        result = 31 * result + (required != null ? required.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public Boolean getRequired() {
        return this.required;
    }

    public void setDependentQueryView(QueryView dependentQueryView) {
        this.dependentQueryView = dependentQueryView;
    }

    /**
     * Skips groupings with no columns; returns null for a null or empty list or when no grouping
     * has a column.
     */
    public static QueryColumn findFirstColumn(final List<QueryGrouping> queryGroupings) {
        if (queryGroupings != null) {
            for (QueryGrouping grouping : queryGroupings) {
                if (grouping.getColumns().length > 0)
                    return grouping.getPrimaryColumn();
            }
        }

        return null;
    }

    /**
     * Unlike findFirstColumn, no grouping is skipped: one with an empty column array throws. The
     * result has one entry per grouping, in list order.
     */
    public static List<QueryColumn> getPrimaryColumns(List<QueryGrouping> queryGroupings) {
        if (queryGroupings == null)
            return new ArrayList<QueryColumn>();

        List<QueryColumn> results = new ArrayList<QueryColumn>(queryGroupings.size());
        for (QueryGrouping group : queryGroupings) {
            results.add(group.getPrimaryColumn());
        }

        return results;
    }

    public Boolean hasFlag(Flag flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        return "QueryGrouping["+ key +"]";
    }

    private String key;
    private I18nKey displayName;
    private QueryColumn[] columns;
    private QueryView queryView;
    private QueryView dependentQueryView;
    /**
     * A Boolean, so it may be null when given through the widest constructor.
     */
    private Boolean required;
    private ViewType type;
    private Set<Flag> flags;
}
