// Stand-in for the host's API (Jira): builder of the parameters of a search for shared entities.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

/**
 * Keeps only the name, text search mode and sort, unlike the host's builder, which also takes
 * description, owner, favourite and sharing criteria.
 */
public class SharedEntitySearchParametersBuilder {
    private String name;
    private SharedEntitySearchParameters.TextSearchMode textSearchMode;
    private SharedEntityColumn sortColumn;
    private boolean ascendingSort = true;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode textSearchMode) {
        this.textSearchMode = textSearchMode;
        return this;
    }

    public SharedEntitySearchParametersBuilder setSortColumn(SharedEntityColumn column, boolean ascending) {
        this.sortColumn = column;
        this.ascendingSort = ascending;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        return new Parameters(name, textSearchMode, sortColumn, ascendingSort);
    }

    /** The parameters as built: the values set on the builder. */
    public static final class Parameters implements SharedEntitySearchParameters {
        private final String name;
        private final TextSearchMode textSearchMode;
        private final SharedEntityColumn sortColumn;
        private final boolean ascendingSort;

        Parameters(String name, TextSearchMode textSearchMode, SharedEntityColumn sortColumn, boolean ascendingSort) {
            this.name = name;
            this.textSearchMode = textSearchMode;
            this.sortColumn = sortColumn;
            this.ascendingSort = ascendingSort;
        }

        public String getName() {
            return name;
        }

        public TextSearchMode getTextSearchMode() {
            return textSearchMode;
        }

        public SharedEntityColumn getSortColumn() {
            return sortColumn;
        }

        public boolean isAscendingSort() {
            return ascendingSort;
        }

        @Override
        public String toString() {
            return "SharedEntitySearchParameters[name=" + name + ", textSearchMode=" + textSearchMode
                    + ", sortColumn=" + sortColumn + ", ascending=" + ascendingSort + "]";
        }
    }
}
