package com.syverix.dataplane.query.views;

import com.syverix.dataplane.JoinClause;
import com.syverix.dataplane.TextProvider;
import com.syverix.dataplane.ViewType;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a view of a database table, made up of query columns and an optional join.
 */
public class QueryView {
    /**
    * A set of flags that may be set on a {@link com.syverix.dataplane.query.views.QueryView}.
    */
    public enum Flag {
        /**
         * Indicates that this view should not be shown to users, but is required for correct computation of
         * the query.
         */
        REQUIRED_HIDDEN,

        /**
         * This is the most fundamental view. Used as the default when no flags are given.
         */
        PRIMARY,

        /**
         * This is a secondary view of a database table.
         */
        SECONDARY,

        /**
         * There can be many records in this view for one record in the primary view.
         */
        MANY_TO_ONE,

        /**
         * Appends the localized historical suffix to the display name.
         */
        APPEND_HISTORICAL_TO_DISPLAY_NAME,
    }

    private String key;
    private I18nKey displayName;
    private QueryColumn[] columns;
    private JoinClause join;
    private Set<Flag> flags;
    private ViewType type;

    /**
     * Each flag is stored once, however often it is passed. PRIMARY is added only when no flags at
     * all are given, so a view built with, say, only SECONDARY does not also count as primary.
     */
    public QueryView(String key, I18nKey displayName, QueryColumn[] columns, JoinClause join, ViewType type,
                     Flag... flags) {
        this.key = key;
        this.displayName = displayName;
        // The array is kept as passed, not copied, so later changes to it by the caller show up in
        // this view, including in equals and hashCode.
        this.columns = columns;
        this.join = join;
        this.type = type;

        // Store flags in set for quick lookup. If it's empty, set primary as the default.
        this.flags = new HashSet<Flag>(Arrays.asList(flags));
        if (this.flags.size() == 0) {
            this.flags.add(Flag.PRIMARY);
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * With APPEND_HISTORICAL_TO_DISPLAY_NAME set, this returns a new key made of the stored key
     * text, one space and the resolved suffix text. For example, key "a.b" with suffix text
     * "History" gives "a.b History". Otherwise the stored key itself is returned.
     */
    public I18nKey resolveDisplayName(I18nResolver i18n) {
        if (hasFlag(Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME)) {
            return new I18nKey(displayName.getKey() +
                    " " + i18n.getText("com.syverix.dataplane.historicalSuffix") );
        }
        return displayName;
    }
    /**
     * Same rule as the I18nResolver overload, with the suffix text taken from the TextProvider
     * instead.
     */
    public I18nKey resolveDisplayName(TextProvider s) {
        if (hasFlag(Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME)) {
            return new I18nKey(displayName.getKey() +
                    " " + s.getText("com.syverix.dataplane.historicalSuffix"));
        }
        return displayName;
    }
    public I18nKey getDisplayName() {
        return displayName;
    }
    /**
     * The historical suffix, if any, is applied before the key is turned into text.
     */
    public String getDisplayText(I18nResolver i18n) {
        return resolveDisplayName(i18n).toText(i18n);
    }
    public String getDisplayText(TextProvider s) {
        return s.getText(resolveDisplayName(s));
    }
    public I18nKey getDisplayNameKey() {
        return displayName;
    }

    public ViewType getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements also changes this
     * view's equality and hash.
     */
    public QueryColumn[] getColumns() {
        return columns;
    }

    public JoinClause getJoin() {
        return join;
    }

    /**
     * Returns a boxed Boolean; the convenience wrappers below unbox it.
     */
    public Boolean hasFlag(Flag flag) {
        return flags.contains(flag);
    }

    /**
     * Returns a fresh array, so changing it does not affect this view. Its order follows the hash
     * set's iteration, not the order the flags were passed in.
     */
    public Flag[] getFlags() {
        return flags.toArray(new Flag[flags.size()]);
    }

    /**
     * Convenience wrapper for {@link #hasFlag(Flag)}
     */
    public boolean isRequiredHidden() {
        return hasFlag(Flag.REQUIRED_HIDDEN);
    }

    /**
     * Convenience wrapper for {@link #hasFlag(Flag)}
     */
    public boolean isPrimary() {
        return hasFlag(Flag.PRIMARY);
    }

    /**
     * Columns are compared element by element and flags as a set. Because of the getClass check, a
     * subclass instance is never equal to a plain QueryView.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueryView queryView = (QueryView) o;

        if (!Arrays.equals(columns, queryView.columns)) return false;
        if (flags != null ? !flags.equals(queryView.flags) : queryView.flags != null) return false;
        if (join != null ? !join.equals(queryView.join) : queryView.join != null) return false;
        if (key != null ? !key.equals(queryView.key) : queryView.key != null) return false;
        if (displayName != null ? !displayName.equals(queryView.displayName) : queryView.displayName != null) return false;
        if (type != null ? !type.equals(queryView.type) : queryView.type != null) return false;
        return true;
    }

    /**
     * Uses the same fields as equals, so equal views hash alike. A change to either method needs
     * the same change in the other.
     */
    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (columns != null ? Arrays.hashCode(columns) : 0);
        result = 31 * result + (join != null ? join.hashCode() : 0);
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
