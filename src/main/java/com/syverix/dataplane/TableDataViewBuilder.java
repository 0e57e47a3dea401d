/*
 * Turns a query result matrix into table report data for the TABLE and HTML_TABLE view formats.
 * render first builds a list of ColumnMapping pairs, optionally starting with a synthetic date
 * column that stands in for the separate year, quarter, month, week or day columns. It then walks
 * the matrix rows, producing one cell per mapping: either a plain display String or a
 * TableDataViewCell carrying a sort value, links and styling. The position of each mapping in that
 * list is shared by the destination column list, every row's cells and every SortDef index, so all
 * three must be built in the same order. Once the rows exist, client sort keys and server SortDefs
 * are derived from the customizer, the date period and the query groupings. RowComparator then
 * sorts the rows before they are wrapped in TableReportData.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.customizer.TableViewCustomizerImpl;
import com.syverix.dataplane.customizer.TableViewSortCustomizer;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.report.data.TableReportData;
import com.syverix.dataplane.report.data.TableReportSortData;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.TableDataViewCell;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnPrimitiveType;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.DisplayFormat;
import com.syverix.dataplane.util.HtmlDataColumn;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.InvalidDateColumnException;
import com.syverix.dataplane.util.RenderingPermissionException;
import com.syverix.dataplane.util.ServerSortType;
import com.syverix.dataplane.util.SimpleDateFormatWithQuarter;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The nested ColumnMapping, SortDef and RowComparator types and the helpers below are driven from
 * render; the builder holds no per-render state in fields, only the static keys, pattern and
 * logger.
 */
public class TableDataViewBuilder extends DataView {

    /**
     * Rules for matching the css.
     */
    private static Pattern CSS_PATTERN = Pattern.compile("^(((color|background-color|font-weight):\\s*?#{0,1}[0-9a-zA-Z]{0,9}\\s*(!important){0,1};{0,1}\\s*)*)$");

    /**
     * Header for the synthetic date column when the period is DAY and output is not raw; its
     * localized text is also what addDateSortDefs and the sort-name translators compare against to
     * recognize a request to sort by date.
     */
    private static final I18nKey DATE_KEY = new I18nKey("com.syverix.dataplane.common.date");
    /**
     * Header used instead for the synthetic column in CSV or Excel output for every period except
     * DAY, where the column holds the period's start date.
     */
    private static final I18nKey PERIOD_START_KEY = new I18nKey("com.syverix.dataplane.common.periodStart");

    /**
     * Holds the same key as DATE_KEY and is used only as the raw-output header for the DAY period.
     */
    private static final I18nKey DATE_KEY_COPY = new I18nKey("com.syverix.dataplane.common.date");
    /**
     * Header keys for the WEEK, MONTH and QUARTER synthetic columns; as with DATE_KEY, their text
     * doubles as the name matched when choosing date sort keys.
     */
    private static final I18nKey WEEK_OF_KEY = new I18nKey("com.syverix.dataplane.common.weekOf");
    private static final I18nKey MONTH_KEY = new I18nKey("com.syverix.dataplane.common.month");
    private static final I18nKey QUARTER_KEY = new I18nKey("com.syverix.dataplane.common.quarter");


    /**
     * Resolved through renderState into SimpleDateFormat patterns: day-month-year for DAY and WEEK
     * (the second copy is the one WEEK uses), month-year for MONTH.
     */
    private static final I18nKey DAY_MONTH_YEAR_PATTERN_KEY = new I18nKey("com.syverix.dataplane.date.dayMonthYearPattern");
    private static final I18nKey DAY_MONTH_YEAR_PATTERN_KEY_COPY = new I18nKey("com.syverix.dataplane.date.dayMonthYearPattern");
    private static final I18nKey MONTH_YEAR_PATTERN_KEY = new I18nKey("com.syverix.dataplane.date.monthYearPattern");

    private static final Logger LOG = LoggerFactory.getLogger(TableDataViewBuilder.class);


    /**
     * Passes all arguments straight to DataView; the builder adds no fields of its own.
     */
    public TableDataViewBuilder(final String canonicalName,
                          final I18nKey nameKey,
                          final String builderClass,
                          final DataViewFormat format) {
        super(canonicalName, nameKey, builderClass, format);
    }

    /**
     * Pairs a matrix column with the column shown in the report; the source is null only for the
     * synthetic date column, which is how the row loop and indexOfSourceColumn tell it apart.
     */
    class ColumnMapping {
        private DataColumn source;
        private DataColumn destination;

        public ColumnMapping(DataColumn source, DataColumn destination) {
            this.destination = destination;
            this.source = source;
        }

        public DataColumn getSource() {
            return source;
        }

        public DataColumn getDestination() {
            return destination;
        }

        @Override
        public String toString() {
            return "(src=" + source + ", dest=" + destination + ")";
        }
    }

    // convenience method
    private static List<DataColumn> getDestinationColumns(final List<ColumnMapping> cols) {
        // Keeps mapping order, so destination column i describes cell i of every row and the index
        // held in each sort key.
        List<DataColumn> ret = new ArrayList<DataColumn>(cols.size());
        for (ColumnMapping cm : cols) {
            ret.add(cm.getDestination());
        }

        return ret;
    }

    /**
     * Marks the first visible column as the title column, but only when some visible column,
     * possibly that same one, has a display total. For columns [hidden A, B, C with total] the
     * loop records B, reaches C and flags B; with no totals nothing is flagged.
     */
    private void markTitleColumn(List<DataColumn> columns) {
        DataColumn firstNonHiddenCol = null;

        for (DataColumn dc : columns) {
            if (firstNonHiddenCol == null && !dc.isHidden()) {
                firstNonHiddenCol = dc;
            }

            if (!dc.isHidden() && dc.getDisplayTotal() != null && firstNonHiddenCol != null) {
                firstNonHiddenCol.setTitleColumn(true);
                break;
            }
        }
    }

    /**
     * Orders rows by applying the SortDefs in list order, so the first key that tells two rows
     * apart decides and later keys only break ties; it is a raw Comparator because rows mix String
     * and TableDataViewCell values.
     */
    public class RowComparator implements Comparator {
        private List<SortDef> sortKeys;
        /**
         * Locale separators used to turn FLOAT text back into parseable form; the String copies
         * serve String.replace, since removing a character needs the CharSequence form.
         */
        private char decimalSeparator;
        private char groupingSeparator;
        private String decimalSeparatorText;
        private String groupingSeparatorText;

        public RowComparator(List<SortDef> sortKeys, char decimalSeparator, char groupingSeparator) {
            this.sortKeys = sortKeys;
            this.decimalSeparator = decimalSeparator;
            this.decimalSeparatorText = decimalSeparator + "";
            this.groupingSeparator = groupingSeparator;
            this.groupingSeparatorText = groupingSeparator + "";

            if (LOG.isDebugEnabled()) {
                LOG.debug("SORT KEYS: ");
                for (SortDef sk : sortKeys) {
                    LOG.debug("  " + sk);
                }
            }
        }

        public int compareRows(List<Comparable> row1, List<Comparable> row2) {
            for (SortDef sortKey : sortKeys) {
                Comparable val1 = null;
                Comparable val2 = null;
                int columnIndex = sortKey.getColumnIndex();

                // A short row, or an index of -1 as addDateSortDefs produces when a source column
                // is absent, throws here and yields null, so that key ties for both rows.
                try {
                    val1 = row1.get(columnIndex);
                } catch (IndexOutOfBoundsException ioobex) {
                    val1 = null;
                }

                try {
                    val2 = row2.get(columnIndex);
                } catch (IndexOutOfBoundsException ioobex) {
                    val2 = null;
                }

                ServerSortType sortType = sortKey.getType();
                // Ascending keeps the comparison result as is; descending flips its sign.
                final int sortModifier = sortKey.isAscending() ? 1 : -1;

                // get sort values as strings
                String val1Str = sortValueToString(val1);
                String val2Str = sortValueToString(val2);

                // concise, efficient null handling
                if (val1Str == null || val2Str == null) {
                    if (val1Str == null && val2Str == null) {
                        return 0;
                    } else {
                        return val1Str == null ? -1 : 1;
                    }
                }

                int result;
                // Each branch returns at the first non-zero result; a zero falls through to the
                // next SortDef.
                if (sortType == ServerSortType.INTEGER) {
                    // compareIntegers treats text that does not parse as null, so a blank or
                    // non-numeric cell sorts before any number.
                    result = compareIntegers(val1Str, val2Str);
                    if (result != 0) {
                        return result * sortModifier;
                    }
                } else if (sortType == ServerSortType.FLOAT) {
                    // Values arrive as formatted text, so separators are normalized first: with
                    // ',' as decimal and '.' as grouping separator, "1.234,5" becomes "1234,5" and
                    // then "1234.5" before parsing.
                    result = compareDoubles(stripGroupingSeparator(val1Str), stripGroupingSeparator(val2Str));
                    if (result != 0) {
                        return result * sortModifier;
                    }
                } else if (sortType == ServerSortType.STRING) {
                    // Plain String.compareTo, which orders by UTF-16 code units and is therefore
                    // case-sensitive.
                    result = val1Str.compareTo(val2Str);
                    if (result != 0) {
                        return result * sortModifier;
                    }
                } else if (sortType == ServerSortType.ISSUE_KEY) {
                    // Issue keys are handed to Jira's KeyComparator instead of plain text order.
                    result = KeyComparator.COMPARATOR.compare(val1Str, val2Str);
                    if (result != 0) {
                        return result * sortModifier;
                    }
                } else {
                    // Any other type, including null, aborts the whole Collections.sort with this
                    // exception.
                    throw new IllegalArgumentException("Invalid SortDef type: " + sortKey.getType());
                }
            }

            // if none of the supplied sort keys distinguished values, they all sort equally
            return 0;
        }

        /**
         * Removes every grouping separator, then, unless the decimal separator is already '.',
         * swaps each decimal separator for '.', giving text Double.parseDouble accepts.
         */
        private String stripGroupingSeparator(String str) {
            if (str == null) {
                return null;
            }

            if (str.indexOf(groupingSeparator) != -1) {
                str = str.replace(groupingSeparatorText, "");
            }

            if (decimalSeparator != '.' && str.indexOf(decimalSeparator) != -1) {
                str = str.replace(decimalSeparatorText, ".");
            }

            return str;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Unchecked casts: callers must pass List<Comparable> rows, as render does.
            return compareRows((List<Comparable>) o1, (List<Comparable>) o2);
        }


    }

    /**
     * Returns a value whose sign orders the two numbers, not only -1, 0 or 1. Text that fails
     * Integer.parseInt becomes null and sorts first, and two such values tie; for example "7"
     * against "abc" gives 1.
     */
    private static int compareIntegers(String str1, String str2) {
        Integer val1 = null;
        Integer val2 = null;

        // null if not a number
        try {
            val1 = Integer.parseInt(str1);
        } catch (NumberFormatException nfex) {
            val1 = null;
        }

        // null if not a number
        try {
            val2 = Integer.parseInt(str2);
        } catch (NumberFormatException nfex) {
            val2 = null;
        }

        // concise, efficient null handling
        if (val1 == null || val2 == null) {
            if (val1 == null && val2 == null) {
                return 0;
            } else {
                return val1 == null ? -1 : 1;
            }
        }

        // For example "12" and "5" give 7; compareRows uses only the sign.
        return val1 - val2;
    }

    /**
     * Same null rules as compareIntegers, but the result is reduced to -1, 0 or 1 from the sign of
     * the difference; for instance "2.5" against "10" gives -1.
     */
    private static int compareDoubles(String str1, String str2) {
        Double val1 = null;
        Double val2 = null;

        // null if not a number
        try {
            val1 = Double.parseDouble(str1);
        } catch (NumberFormatException nfex) {
            val1 = null;
        }

        // null if not a number
        try {
            val2 = Double.parseDouble(str2);
        } catch (NumberFormatException nfex) {
            val2 = null;
        }

        // concise, efficient null handling
        if (val1 == null || val2 == null) {
            if (val1 == null && val2 == null) {
                return 0;
            } else {
                return val1 == null ? -1 : 1;
            }
        }

        double dval = val1 - val2;

        int ret = (dval == 0.0 ? 0 : (dval < 0.0 ? -1 : 1));

        return ret;
    }

    /**
     * Cells yield their sort value's text when one is set and otherwise their own toString; plain
     * Strings pass through, and null stays null so compareRows can apply its null ordering.
     */
    private String sortValueToString(Object obj) {
        // extract sort values
        if (obj instanceof TableDataViewCell) {
            TableDataViewCell tdvc = (TableDataViewCell) obj;
            // sort value must be comparable or string value will be used
            Comparable compObj = tdvc.getSortValue();
            if (compObj != null) {
                return compObj.toString();
            }
        }

        return obj != null ? obj.toString() : null;
    }

    /**
     * Immutable description of one server-side sort key: a position in the column mapping list,
     * the comparison type and the direction.
     */
    public class SortDef {

        // column index
        private int columnIndex;
        // the type of element to sort on
        private ServerSortType type;
        // requested sort order
        private boolean ascending;

        /**
         *
         * @param columnIndex the column index of the field to sort on
         * @param serverSortType type of field
         * @param ascending whether ascending (if not descending)
         */
        public SortDef(int columnIndex, ServerSortType serverSortType, boolean ascending) {
            this.columnIndex = columnIndex;
            this.type = serverSortType;
            this.ascending = ascending;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public ServerSortType getType() {
            return type;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("SortDef(column=").append(columnIndex).append(", type=").append(type.toString()).append(",order=");
            b.append(ascending ? "asc" : "desc");
            b.append(")");
            return b.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            SortDef sortDef = (SortDef) obj;

            if (ascending != sortDef.ascending) return false;
            if (columnIndex != sortDef.columnIndex) return false;
            if (type != null ? !type.equals(sortDef.type) : sortDef.type != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals, so equal SortDefs hash alike.
            int result = (int) columnIndex;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (ascending ? 1 : 0);
            return result;
        }
    }

    @Override
    @SneakyThrows
    public ReportData render(QueryResult result,
                              ReportFormat renderFormat,
                              DataViewFormat requestedFormat,
                              ReportRenderState renderState) {
        Profiler.startSection("report", "TableDataView");
        Profiler.startSection("report", "TableDataView:setup");
        LOG.debug("Begin assembling TableDataView");
        // A null requested format falls back to the view's own format before the check.
        if (requestedFormat == null) {
            requestedFormat = getFormat();
        }

        // Only the two table formats are accepted; any other fails the argument check.
        AppUtil.verifyArgument(requestedFormat == DataViewFormat.TABLE || requestedFormat == DataViewFormat.HTML_TABLE, "Unexpected DataViewFormat: " + requestedFormat);

        // CSV and Excel count as raw output: folded date columns stay visible, the synthetic date
        // uses yyyy-MM-dd, and numbers are sorted with '.' and ',' separators.
        Boolean isRawOutput = (
                renderFormat == ReportFormat.CSV) ||
                (renderFormat == ReportFormat.EXCEL);

        final Matrix matrix = result.getMatrix();
        final List<DataColumn> columns = matrix.getColumns();
        List<String> resultColumnNames = result.getResultColumnNames();

        // When set, each row's year and period columns are combined into one Calendar, shown as a
        // single synthetic date column.
        boolean transformDateColumns = result.getTransformDateColumns();
        QueryTimePeriod queryTimePeriod = result.getQueryConfig().getTimePeriod();
        TimeZone timeZone = renderState.getCurrentUserTimeZone();
        // Positions in resultColumnNames; the column loop compares them with positions in the
        // matrix columns, so both lists are expected to share one order.
        List<Integer> dateColumnsToHide = new ArrayList<Integer>();

        // source column to destination column mapping (includes synthetic date value)
        List<ColumnMapping> columnMappings = new ArrayList<ColumnMapping>();

        List<List<Comparable>> rows = new ArrayList<List<Comparable>>();

        // These stay -1 for parts the period does not use and are passed to
        // CalendarPeriods.calendarFromMatrixRow unchanged.
        int yearIndex = -1;
        int monthIndex = -1;
        int dayIndex = -1;
        int quarterIndex = -1;
        int weekIndex = -1;

        SimpleDateFormat dateFormat = null;
        Locale locale = renderState.getCurrentUserLocale();

        I18nKey syntheticDateColDisplayKey = null;
        I18nKey syntheticDateColSelectKey = null;
        if (transformDateColumns) {
            yearIndex = resultColumnNames.indexOf("year");

            // YEAR adds no synthetic column for screen formats and hides nothing, so the year
            // column itself is shown and sorted.
            switch (queryTimePeriod) {
                case YEAR:
                    break;
                case QUARTER:
                    quarterIndex = resultColumnNames.indexOf("quarter");
                    dateColumnsToHide.add(yearIndex);
                    dateColumnsToHide.add(quarterIndex);
                    syntheticDateColDisplayKey = QUARTER_KEY;
                    // A quarter-aware formatter is used rather than a pattern from the resource
                    // bundle.
                    dateFormat = new SimpleDateFormatWithQuarter(locale);
                    break;
                case MONTH:
                    monthIndex = resultColumnNames.indexOf("month");
                    dateColumnsToHide.add(yearIndex);
                    dateColumnsToHide.add(monthIndex);
                    syntheticDateColDisplayKey = MONTH_KEY;
                    dateFormat = new SimpleDateFormat(renderState.getText(MONTH_YEAR_PATTERN_KEY), locale);
                    break;
                case WEEK:
                    // The week column is looked up under the name "weekofyear".
                    weekIndex = resultColumnNames.indexOf("weekofyear");
                    dateColumnsToHide.add(yearIndex);
                    dateColumnsToHide.add(weekIndex);
                    syntheticDateColDisplayKey = WEEK_OF_KEY;
                    dateFormat = new SimpleDateFormat(renderState.getText(DAY_MONTH_YEAR_PATTERN_KEY_COPY), locale);
                    break;
                case DAY:
                    monthIndex = resultColumnNames.indexOf("month");
                    dayIndex = resultColumnNames.indexOf("day");
                    dateColumnsToHide.add(yearIndex);
                    dateColumnsToHide.add(monthIndex);
                    dateColumnsToHide.add(dayIndex);
                    syntheticDateColDisplayKey = DATE_KEY;
                    dateFormat = new SimpleDateFormat(renderState.getText(DAY_MONTH_YEAR_PATTERN_KEY), locale);
                    break;
                default:
                    // If we ever add new time resolutions, this next line will explode
                    throw new ReportRenderException("Unhandled queryTimePeriod");
            }

            // Keeps the on-screen header key even if raw output relabels the column below, because
            // the default sort later finds the date column by that text.
            syntheticDateColSelectKey = syntheticDateColDisplayKey;
            // Raw output relabels the column with DATE_KEY_COPY for DAY and PERIOD_START_KEY
            // otherwise, and formats ISO dates. This also applies to YEAR, so CSV and Excel
            // reports for YEAR gain a synthetic column that screen output lacks.
            if (isRawOutput) {
                syntheticDateColDisplayKey = queryTimePeriod == QueryTimePeriod.DAY ? DATE_KEY_COPY : PERIOD_START_KEY;
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
            }

            // dateFormat is null only for YEAR in screen output, where no synthetic column exists.
            if (dateFormat != null) {
                dateFormat.setTimeZone(timeZone);
            }

            // Added before the loop over matrix columns, so the synthetic column is always mapping
            // 0 and the first cell of each row.
            if (syntheticDateColDisplayKey != null) {
                String dateText = renderState.getText(syntheticDateColDisplayKey);
                DataColumn dataColumn = requestedFormat == DataViewFormat.HTML_TABLE
                    ? new HtmlDataColumn(dateText, DataColumnType.TEXT)
                    : new DataColumn(dateText, DataColumnType.TEXT);

                // Arguments follow the order used for matrix columns below: type, hidden, separate
                // sort column, default order, drilldown link, display total.
                dataColumn.init(
                    DataColumnType.SYNTHETIC_DATE,
                    false,
                    null,
                    DataColumnSortOrder.ASCENDING,
                    false,
                    null);
                // A null source marks this mapping as synthetic for the row loop.
                columnMappings.add(new ColumnMapping(null, dataColumn));
            }
        }

        Profiler.endSection("report", "TableDataView:setup");

        Profiler.startSection("report", "TableDataView:columns");

        // Counts matrix columns so they can be matched with the positions stored in
        // dateColumnsToHide.
        int origColIndex = 0;
        // The template description names the zero-tracking column; it is lowercased and compared
        // with each column name, and the last match wins.
        String ztrColumnName = result.getQueryTemplate().getDescription();
        DataColumn zeroTrackingColumn = null;
        DataColumn issueCountColumn = null;
        // Set up report columns
        for(DataColumn dataColumn : columns) {

            // Headers use localized text looked up from the column's canonical name and name,
            // while the source column keeps the matrix's own identifiers.
            String colI18nName = renderState.getI18nText(dataColumn.getCanonicalName(), dataColumn.getName());
            DataColumn newColumn = requestedFormat == DataViewFormat.HTML_TABLE
                ? new HtmlDataColumn(colI18nName, dataColumn.getType())
                : new DataColumn(colI18nName, dataColumn.getType());
            // Hidden if the source is hidden or, in screen output only, if it is one of the year
            // or period columns folded into the synthetic date.
            newColumn.init(
                dataColumn.getType(),
                dataColumn.isHidden() || (!isRawOutput && dateColumnsToHide.contains(new Integer(origColIndex))),
                dataColumn.getSortColumnName(),
                dataColumn.getDefaultSortOrder(),
                dataColumn.getRenderDrilldownLink(),
                dataColumn.getDisplayTotal());
            // Issue-count columns always get drilldown links, and the last one seen becomes the
            // fallback column for zero-row filtering.
            if (newColumn.getType() == DataColumnType.ISSUE_COUNT) {
                newColumn.setRenderDrilldownLink(true);
                issueCountColumn = dataColumn;
            }

            if (ztrColumnName != null && ztrColumnName.toLowerCase().equals(dataColumn.getName())) {
                zeroTrackingColumn = dataColumn;
            }

            // The total is computed on the source column with the new column's display format and
            // then copied onto the new column, so newColumn must be created first.
            result.addColumnTotal(dataColumn, renderState, renderFormat, newColumn.getDisplayFormat());
            newColumn.setDisplayTotal(dataColumn.getDisplayTotal());
            columnMappings.add(new ColumnMapping(dataColumn, newColumn));
            origColIndex++;
        }

        Profiler.endSection("report", "TableDataView:columns");

        Profiler.startSection("report", "TableDataView:rows");
        // Counts the rows kept; it is used only in the error message for an unknown column type.
        long numRows = 0;
        // Set up report rows
        for (int rowNum = 0; rowNum < matrix.rowCount(); rowNum++) {
            // Cancelling stops assembly early; rows already built are still sorted and returned.
            if (renderState.getDisplayOptions().isCanceled()) {
                LOG.debug("Canceled assembly of table data by user request");
                break;
            }
            // Filtering happens before any cell work, so skipped rows cost no formatting.
            if (isZeroValueRow(matrix, zeroTrackingColumn, issueCountColumn, rowNum, renderState.getResultSet().getReportDescriptor())) {
                continue;
            }
            List<Comparable> row = new ArrayList<Comparable>();

            Calendar cal = null;
            if (transformDateColumns) {
                try {
                    // One Calendar per row feeds the synthetic date cell; an unparseable period
                    // aborts the whole render rather than skipping the row.
                    cal = CalendarPeriods.calendarFromMatrixRow(timeZone, queryTimePeriod, matrix, rowNum, yearIndex, monthIndex, dayIndex, quarterIndex, weekIndex);
                } catch (InvalidDateColumnException idcex) {
                    throw new ReportRenderException("Could not parse time period from table row", idcex);
                }
            }

            // The try spans all cells of the row, so a RenderingPermissionException from any cell
            // discards the partly built row, and that row is not counted.
            try {
                for(ColumnMapping columnMapping : columnMappings) {
                    String displayValue;
                    Comparable sortValue = null;
                    Comparable rawValue = null;
                    DataColumn origColumn = columnMapping.getSource();
                    final DataColumn column = columnMapping.getDestination();
                    Object cssValue = null;
                    String cssClass = null;

                    String drilldownLink = null;
                    int forceCellRendering = 0;
                    if (origColumn != null) {
                        rawValue = matrix.getValue(rowNum, origColumn);

                        // The raw value's text drives both display formatting and the ordinal
                        // lookups below; a null raw value stays null.
                        String crossMappingSortIndex = rawValue != null ? rawValue.toString() : null;
                        displayValue = column.toDisplayValue(crossMappingSortIndex, renderState, renderFormat);

                        // Priority, status and status category sort by the ordinal the sort order
                        // helper assigns, not by display text.
                        if (origColumn.getType() == DataColumnType.PRIORITY) {
                            sortValue = renderState.getSortOrderHelper().mapPriorityToOrdinal(crossMappingSortIndex);
                        } else if (origColumn.getType() == DataColumnType.STATUS) {
                            sortValue = renderState.getSortOrderHelper().mapStatusToOrdinal(crossMappingSortIndex);
                        } else if (origColumn.getType() == DataColumnType.STATUS_CATEGORY) {
                            sortValue = renderState.getSortOrderHelper().mapStatusCategoryToOrdinal(crossMappingSortIndex);
                        } else if (
                            origColumn.getType() == DataColumnType.USERNAME &&
                            crossMappingSortIndex != null) {
                            // Usernames sort by their plain-text rendering, whatever display
                            // format the column uses.
                            sortValue = column.toDisplayValueWithSpecificDisplayFormat(crossMappingSortIndex, DisplayFormat.PLAIN_TEXT, renderState, renderFormat);
                        }

                        // Drilldown metadata must be a String when present, because it is cast
                        // directly.
                        drilldownLink = (String) matrix.getMetadata(rowNum, origColumn, "drilldown");

                        // Only String CSS that matches CSS_PATTERN is kept, for example "color:
                        // #ff0000; font-weight: bold;"; any other value, including a Map, is
                        // dropped, and the cell then has no inline style.
                        Object cssMetaData = matrix.getMetadata(rowNum, origColumn, "css");
                        //todo - add more types above Matcher if more exist
                        if ((cssMetaData != null && cssMetaData instanceof String && CSS_PATTERN.matcher((String) cssMetaData).matches())) {
                            cssValue = cssMetaData;
                        }

                        Object cssClassMeta = matrix.getMetadata(rowNum, origColumn, "cssClass");
                        if (cssClassMeta != null) {
                            // Class names are HTML-encoded before they reach the cell.
                            cssClass = TextUtils.htmlEncode((String)cssClassMeta);
                        }
                    } else if (column.getType() == DataColumnType.SYNTHETIC_DATE) {
                        if (!transformDateColumns) {
                            throw new ReportRenderException("Cannot handle non-historical report with synthetic date");
                        }

                        // cal is set for every row whenever transformDateColumns holds, which the
                        // guard above ensures; the sort value comes from AppUtil.isoDateNoDashes.
                        displayValue = dateFormat.format(cal.getTime());
                        sortValue = AppUtil.isoDateNoDashes(cal);
                    }
                    else {
                        // Reached only by a mapping with no source whose type is not
                        // SYNTHETIC_DATE.
                        throw new ReportRenderException("Could not determine type of column on row " + numRows + ": srcColumn=" + origColumn +
                            " and type=" + columnMapping.getDestination().getType().toString());
                    }
                    String resolutionCss = null;
                    String ticketUrlIfExcelSpreadsheet = null;
                    // Issue keys always become cells. PDF sorts them by the raw key, resolved
                    // issues get the "resolution" class, and Excel gets an absolute browse link
                    // with the key path-encoded.
                    if (column.getType() == DataColumnType.ISSUE_KEY) {
                        forceCellRendering = 1;
                        sortValue = renderFormat == ReportFormat.PDF ? (String) rawValue : sortValue;
                        boolean resolved = renderState.isIssueResolved((String) rawValue);
                        if (resolved) {
                            resolutionCss = "resolution";
                        }
                        if (renderFormat == ReportFormat.EXCEL && rawValue != null) {
                            try {
                                ticketUrlIfExcelSpreadsheet = renderState.getAbsoluteUri("/browse/" + URIUtil.encodePath((String) rawValue));
                            } catch (URIException e) {
                                // cell will render without hyperlink text if this exception occurs.
                            }
                        }
                    } else if (column.getType() == DataColumnType.URL) {
                        forceCellRendering = 1;
                        if (StringUtils.isNotBlank((String) rawValue)) {
                            ticketUrlIfExcelSpreadsheet = (String) rawValue;
                        }
                    }
                    // this check keeps from having to allocate and track all the column tds to know that a map was not needed.
                    if (forceCellRendering == 1 || drilldownLink != null || cssValue != null || sortValue != null || cssClass != null || resolutionCss != null || ticketUrlIfExcelSpreadsheet != null) {
                        row.add(new TableDataViewCell(displayValue, sortValue, drilldownLink, ticketUrlIfExcelSpreadsheet, parseCssMap(cssValue), cssClass, resolutionCss));
                    } else {
                        row.add(displayValue);
                    }
                }
                numRows++;
                rows.add(row);
            } catch (RenderingPermissionException rpex) {
                // the row is left out
            }
        }

        Profiler.endSection("report", "TableDataView:rows");

        Profiler.startSection("report", "TableDataView:sort");
        // determine sort columns for client-side sorting. if no specifics supplied, sort
        // by the first non-hidden column

        List<DataColumn> destinationColumns = getDestinationColumns(columnMappings);
        TableViewCustomizerImpl customizer = renderState.getRenderCustomizer().getTableViewCustomizer();
        // sortColumnsSupplied holds when the customizer either declines sorting or names default
        // sort columns. rowSortingRequested is false only for a customizer marked unsorted, and in
        // that case every sort step below is skipped.
        boolean sortColumnsSupplied = customizer != null && (customizer.isUnsorted() || customizer.getDefaultSort().size() > 0);
        boolean rowSortingRequested = customizer == null || !customizer.isUnsorted();
        List<TableReportSortData> clientSortKeys = new ArrayList<TableReportSortData>();
        List<SortDef> serverSortKeys = new ArrayList<SortDef>();

        // unless sorting has been explicitly declined by the customizer, render sort instructions
        // for the client, and sort instructions for server-side population of the table
        if (rowSortingRequested) {
            // Default plan: client sort on the first visible column in its default order, and
            // server sort keys from the synthetic date and the query groupings. The first visible
            // column, sorted ascending, is the fallback when those add nothing.
            if (!sortColumnsSupplied) {
                SortDef firstSort = null;
                for(int i = 0; i < columnMappings.size(); i++) {
                    if (columnMappings.get(i).getDestination().isHidden()) {
                        continue;
                    }

                    TableReportSortData tdSortData = new TableReportSortData(i, columnMappings.get(i).getDestination().getDefaultSortOrder().toString());
                    clientSortKeys.add(tdSortData);
                    LOG.debug("Added TableReportSortData=" + tdSortData.toString());
                    firstSort =
                        new SortDef(i,
                            columnMappings.get(i).getDestination().getType().getServerSortType(),
                            true);

                    // Only the first visible column is used.
                    break;
                }

                // default to sort on first synthetic date col
                if (transformDateColumns) {
                    String desiredDateSortCol;
                    if (queryTimePeriod == QueryTimePeriod.YEAR) {
                        desiredDateSortCol = "year";
                    } else {
                        // YEAR has no synthetic header, so the literal "year" is matched against
                        // the year source column instead.
                        desiredDateSortCol = renderState.getText(syntheticDateColSelectKey);
                    }
                    // A failure here is only logged; sorting continues with any grouping keys.
                    if (!addDateSortDefs(desiredDateSortCol, true, queryTimePeriod, renderState.getI18nResolver(), columnMappings, serverSortKeys)) {
                        LOG.error("Could not create ServerSortDef for column " + desiredDateSortCol + " with time period " + queryTimePeriod);
                    }
                }

                // Grouping keys follow the date keys, so they only break ties within a period.
                addGroupingSortDefs(serverSortKeys, result.getQueryConfig(), columnMappings, matrix);

                // Used only when neither dates nor groupings produced a key; with no visible
                // column there is no fallback, and rows keep matrix order.
                if (serverSortKeys.size() == 0 && firstSort != null) {
                    serverSortKeys.add(firstSort);
                }
            }
            else {
                // Customizer path: names are first mapped from "week" or "day" to the localized
                // date headers, then to raw headers for CSV or Excel, and matched
                // case-insensitively against destination canonical names. An unknown name throws
                // CustomizerException, and a missing sort order means ascending.
                for (TableViewSortCustomizer sortColumn : customizer.getDefaultSort()) {

                    String translatedSortName = translateDefaultSortName(sortColumn.getColumnName(), queryTimePeriod, renderState.getI18nResolver());
                    translatedSortName = translateSortColumnName(translatedSortName, queryTimePeriod, isRawOutput, syntheticDateColDisplayKey, renderState.getI18nResolver());
                    int columnIndex = indexOfDestinationColumn(columnMappings, translatedSortName);
                    if (columnIndex == -1) {
                        throw new CustomizerException("Could not find sort column named \"" + translatedSortName + "\"");
                    }

                    clientSortKeys.add(new TableReportSortData(columnIndex, (sortColumn.getSortOrder() != null ? sortColumn.getSortOrder() : DataColumnSortOrder.ASCENDING).toString()));
                }

                for(TableReportSortData sortData : clientSortKeys) {

                    // Client keys on the synthetic date expand into year and period sort keys on
                    // the source columns; the direction test here is case-sensitive, while the one
                    // below ignores case.
                    if (!addDateSortDefs(
                        columnMappings.get(sortData.getColumnIndex()).getDestination().getName(),
                        sortData.getSortOrder().equals(DataColumnSortOrder.ASCENDING.toString()),
                        queryTimePeriod, renderState.getI18nResolver(), columnMappings, serverSortKeys)) {

                        // Any other column is sorted directly by its own server sort type.
                        int columnIndex = sortData.getColumnIndex();
                        DataColumn column = columnMappings.get(columnIndex).getDestination();
                        serverSortKeys.add(new SortDef(columnIndex, column.getType().getServerSortType(),
                            sortData.getSortOrder().equalsIgnoreCase(DataColumnSortOrder.ASCENDING.toString())));
                    }
                }
            }

        }

        // Nothing is sorted when sorting was declined or no key was found.
        if (rowSortingRequested && serverSortKeys.size() > 0) {
            // sort rows
            char decimalSeparator;
            char groupingSeparator;

            // Screen formats carry locale separators in their display text; for raw CSV and Excel,
            // '.' is used as the decimal separator and ',' as the grouping separator.
            if (renderFormat != ReportFormat.EXCEL && renderFormat != ReportFormat.CSV) {
                decimalSeparator = ReportValueFormatter.getDecimalSeparator(locale);
                groupingSeparator = ReportValueFormatter.getGroupingSeparator(locale);
            } else {
                decimalSeparator = '.';
                groupingSeparator = ',';
            }

            // Collections.sort is stable, so rows tied on every key keep their matrix order.
            Collections.sort(rows, new RowComparator(serverSortKeys, decimalSeparator, groupingSeparator));
        }

        // Runs after all columns exist and before the columns are handed to TableReportData.
        markTitleColumn(destinationColumns);

        Profiler.endSection("report", "TableDataView:sort");

        Profiler.startSection("report", "TableDataView:buildTRD");

        // The client sort keys travel with the rows, so client-side sorting can start from the
        // same order.
        final TableReportData tableReportData = new TableReportData(destinationColumns, rows, clientSortKeys);


        Profiler.endSection("report", "TableDataView:buildTRD");

        LOG.debug("Finished assembling TableDataView");
        Profiler.endSection("report", "TableDataView");
        return tableReportData;
    }

    /**
     * There are two ways to check for a zero value row:
     *   1. The user can set a column to be used for zero tracking. If they do this then rows
     *   that have zero values in that column will be filtered.
     *   2. In the event that they don't specify a column, then the issue key count column is
     *   checked. If the column contains a zero value then the row is filtered. Ie if 0 defects.
     *
     * @param matrix the matrix to pull the value from
     * @param zeroTrackingColumn the original data column
     * @param issueCountColumn other data column that may be present.
     * @param rowNum the index of the row
     * @param descriptor the ReportDescriptor. Hopefully contains the request to filter zero values
     * @return true if the row contains 0 value, false otherwise
     */
    private boolean isZeroValueRow(Matrix matrix, DataColumn zeroTrackingColumn, DataColumn issueCountColumn, int rowNum, ReportDescriptor descriptor) {
        // Nothing is filtered unless the report descriptor asks to hide zero values; a
        // zero-tracking column takes precedence over an issue-count column even when both exist.
        if (!descriptor.isHideZeroValues()) {
            return false;
        }
        if (zeroTrackingColumn != null) {
            Comparable comparable = matrix.getValue(rowNum, zeroTrackingColumn);
            return isZeroValue(comparable, zeroTrackingColumn);
        }
        else if (issueCountColumn != null) {
            Comparable comparable = matrix.getValue(rowNum, issueCountColumn);
            return isZeroValue(comparable, issueCountColumn);
        }
        return false;
    }

    /**
     * Null never counts as zero. DOUBLE columns compare the unboxed value with 0.0; other numeric
     * types use longValue, which drops any fraction before the test; non-numeric types never
     * match.
     */
    private boolean isZeroValue(final Comparable comparable, final DataColumn tracking) {
        if (comparable == null) {
            return false;
        }
        if (tracking.getType().getPrimitiveType() == DataColumnPrimitiveType.DOUBLE) {
            return ((Double)comparable) == 0.0;
        } else if (tracking.getType().isNumericType()) {
            return ((Number)comparable).longValue() == 0L;
        }
        return false;
    }

    /**
     * Case-insensitive match on the destination canonical name; the first match wins, and -1 means
     * none.
     */
    private int indexOfDestinationColumn(final List<ColumnMapping> cols, final String destColumnName) {
        for (int ii = 0; ii < cols.size(); ii++) {
            if (cols.get(ii).getDestination() != null &&
                cols.get(ii).getDestination().getCanonicalName().equalsIgnoreCase(destColumnName)) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Skips the synthetic mapping, but the index returned is a mapping position, which is also the
     * cell position in rows: with a synthetic date at 0, a matrix's first column "year" is found
     * at 1.
     */
    private int indexOfSourceColumn(List<ColumnMapping> cols, String sourceColumnName) {
        for (int ii = 0; ii < cols.size(); ii++) {
            if (cols.get(ii).getSource() != null &&
                cols.get(ii).getSource().getCanonicalName().equalsIgnoreCase(sourceColumnName)) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Accepts null (returns null), a Map whose keys and values are all Strings (returned as is),
     * or a String split on ';' into name:value pairs with both sides trimmed; for example "color:
     * red; font-weight:bold" gives {color=red, font-weight=bold}. StringTokenizer skips empty
     * pieces between semicolons, but any piece lacking ':' throws CustomizerSyntaxException, as
     * does any other type.
     */
    private Map<String, String> parseCssMap(Object cssMapObj) throws CustomizerException {

        if (cssMapObj == null) {
            return null;
        }
        // Support CSS entered as both a map and a string.
        if (cssMapObj instanceof Map) {
            for (Object entry : ((Map)cssMapObj).entrySet()) {
                if (!String.class.isAssignableFrom(((Map.Entry)entry).getKey().getClass()) ||
                    !String.class.isAssignableFrom(((Map.Entry)entry).getValue().getClass())) {
                    throw new CustomizerException("Supplied map of CSS must be of type String,String, but instead found " +
                        ((Map.Entry)entry).getKey().getClass() + "," + ((Map.Entry)entry).getValue().getClass());
                }
            }
            return (Map) cssMapObj;
        }
        else if (cssMapObj instanceof String) {
            Map<String,String> cssMap = new HashMap<String,String>();
            StringTokenizer cssTokens = new StringTokenizer((String) cssMapObj, ";");

            while (cssTokens.hasMoreTokens()) {
                String cssToken = (String) cssTokens.nextToken();
                int delim = cssToken.indexOf(':');
                if (delim == -1) {
                    throw new CustomizerSyntaxException("Invalid CSS: " + cssToken);
                }
                cssMap.put(cssToken.substring(0, delim).trim(), cssToken.substring(delim + 1).trim());
            }
            return cssMap;
        }
        else {
            throw new CustomizerSyntaxException("Unknown CSS syntax supplied: " + cssMapObj);
        }
    }

    /**
     * Adds one or more sort defs to sortDefs as appropriate to sort on synthetic date columns.
     * @param columnName name of requested sort column (value of I18nKey)
     * @return true if sort defs were added
     */
    public boolean addDateSortDefs(
        String columnName,
        boolean sortAscending,
        QueryTimePeriod queryTimePeriod,
        I18nResolver i18nResolver,
        List<ColumnMapping> columnMappings,
        List<SortDef> sortDefs) throws ReportRenderException {

        // A null period adds nothing. Otherwise the requested name must match, ignoring case, the
        // localized header for the current period, or "year" literally for YEAR. On a match the
        // year key is added first, then the finer INTEGER keys in the same direction; DAY
        // ascending, for example, adds year, month, day. Indices are mapping positions and may be
        // -1 when a source column is absent.
        if (queryTimePeriod == null) {
            return false;
        } else {
            int year;
            // Looked up once, since every period sorts by year first.
            year = indexOfSourceColumn(columnMappings, "year");

            switch (queryTimePeriod) {
                case DAY:
                    if (columnName.equalsIgnoreCase(DATE_KEY.toText(i18nResolver))) {
                        int month = indexOfSourceColumn(columnMappings, "month");
                        int day = indexOfSourceColumn(columnMappings, "day");
                        sortDefs.add(new SortDef(year, ServerSortType.INTEGER, sortAscending));
                        sortDefs.add(new SortDef(month, ServerSortType.INTEGER, sortAscending));
                        sortDefs.add(new SortDef(day, ServerSortType.INTEGER, sortAscending));
                        return true;
                    }
                    break;
                case WEEK:
                    if (columnName.equalsIgnoreCase(WEEK_OF_KEY.toText(i18nResolver))) {
                        int weekOfYear = indexOfSourceColumn(columnMappings, "weekofyear");
                        sortDefs.add(new SortDef(year, ServerSortType.INTEGER, sortAscending));
                        sortDefs.add(new SortDef(weekOfYear, ServerSortType.INTEGER, sortAscending));
                        return true;
                    }
                    break;

                case MONTH:
                    if (columnName.equalsIgnoreCase(MONTH_KEY.toText(i18nResolver))) {
                        int month = indexOfSourceColumn(columnMappings, "month");
                        sortDefs.add(new SortDef(year, ServerSortType.INTEGER, sortAscending));
                        sortDefs.add(new SortDef(month, ServerSortType.INTEGER, sortAscending));
                        return true;
                    }
                    break;

                case QUARTER:
                    if (columnName.equalsIgnoreCase(QUARTER_KEY.toText(i18nResolver))) {
                        int quarter = indexOfSourceColumn(columnMappings, "quarter");
                        sortDefs.add(new SortDef(year, ServerSortType.INTEGER, sortAscending));
                        sortDefs.add(new SortDef(quarter, ServerSortType.INTEGER, sortAscending));
                        return true;
                    }
                    break;

                case YEAR:
                    if (columnName.equalsIgnoreCase("year")) {
                        sortDefs.add(new SortDef(year, ServerSortType.INTEGER, sortAscending));
                        return true;
                    }
                    break;
                // Reached for any period without a case above.
                default:
                    // If we ever add new time resolutions, this next line will explode
                    throw new ReportRenderException("Unhandled queryTimePeriod");
            }
        }

        return false;
    }

    /**
     * When transforming a date based column name we need to make sure that the user's requested
     * sort field mirrors the actual data source column for customized client side sorts.
     *
     * @param sortColumnName the requested sort column name
     * @return require synthetic date column name
     */
    private String translateDefaultSortName(String sortColumnName, QueryTimePeriod queryTimePeriod, I18nResolver resolver) {
        // Maps the customizer names "week" and "day" to the localized synthetic header for the
        // WEEK and DAY periods, so "Week" under WEEK becomes WEEK_OF_KEY's text; other names and
        // periods pass through.
        if (queryTimePeriod != null) {
            if (queryTimePeriod == QueryTimePeriod.WEEK && sortColumnName.equalsIgnoreCase("week")) {
                sortColumnName = WEEK_OF_KEY.toText(resolver);
            } else if (queryTimePeriod == QueryTimePeriod.DAY && sortColumnName.equalsIgnoreCase("day")) {
                sortColumnName = DATE_KEY.toText(resolver);
            }
        }
        return sortColumnName;
    }

    /**
     * Changes names only for CSV and Excel output. If the name is the screen header of the current
     * period's synthetic column, it is replaced by dateKey's text, which is the header that column
     * carries in raw output; for example, the MONTH header becomes PERIOD_START_KEY's text. Screen
     * output returns the name unchanged.
     */
    private String translateSortColumnName(final String sortColumnName, final QueryTimePeriod queryTimePeriod, boolean isRawOutput, I18nKey dateKey, final I18nResolver i18nResolver) {
        String columnName = sortColumnName;
        if (!isRawOutput) {
            return columnName;
        }

        if ((queryTimePeriod == QueryTimePeriod.DAY && columnName.equalsIgnoreCase(DATE_KEY.toText(i18nResolver))) ||
            (queryTimePeriod == QueryTimePeriod.WEEK && columnName.equalsIgnoreCase(WEEK_OF_KEY.toText(i18nResolver))) ||
            (queryTimePeriod == QueryTimePeriod.MONTH && columnName.equalsIgnoreCase(MONTH_KEY.toText(i18nResolver))) ||
            (queryTimePeriod == QueryTimePeriod.QUARTER && columnName.equalsIgnoreCase(QUARTER_KEY.toText(i18nResolver))) ||
            (queryTimePeriod == QueryTimePeriod.YEAR && columnName.equalsIgnoreCase("year"))) {
            return dateKey.toText(i18nResolver);
        }
        return columnName;
    }

    @SneakyThrows
    private void addGroupingSortDefs(final List<SortDef> sortKeys, final QueryConfig queryConfig, final List<ColumnMapping> columnMappings, final Matrix matrix) {
        // look up destination columns and their indices (in column mapping order) by source column name
        Map<String, DataColumn> nameToColumn = new HashMap<String, DataColumn>();
        // Both maps are keyed by source canonical name; i counts every mapping, including the
        // synthetic one, so stored indices match row cell positions. A repeated canonical name
        // keeps the later mapping.
        Map<String,Integer> columnNameToIndexMap = new HashMap<String,Integer>();
        int i= 0;
        for (ColumnMapping columnMapping : columnMappings) {
            DataColumn origColumn = columnMapping.getSource();
            if (origColumn != null) {
                DataColumn destCol = columnMapping.getDestination();

                nameToColumn.put(origColumn.getCanonicalName(), destCol);
                columnNameToIndexMap.put(origColumn.getCanonicalName(), i);
            }
            i++;
        }

        for (final QueryGrouping grouping : queryConfig.getGroupings()) {
            final QueryColumn[] groupingColumns = grouping.getColumns();
            for (int groupingColumnIdx = 0; groupingColumnIdx < groupingColumns.length; groupingColumnIdx++) {
                QueryColumn col = groupingColumns[groupingColumnIdx];
                // Empty placeholders in a grouping produce no key.
                if (col.getType() == DataColumnType.EMPTY) {
                    continue;
                }

                Integer columnIdx = (Integer) columnNameToIndexMap.get(col.getCanonicalName());
                DataColumn c = (DataColumn) nameToColumn.get(col.getCanonicalName());

                // Grouping columns absent from the matrix are logged and skipped rather than
                // failing the render.
                if (columnIdx == null || columnIdx.intValue() == -1) {
                    LOG.warn("Could not find expected sort column for report: " + col.getCanonicalName());
                    continue;
                }
                // When the grouped column names a separate sort column, the key moves to the first
                // destination whose canonical name equals that name exactly, taking its index and
                // type; no match throws ReportRenderException.
                if (c.getSortColumnName() != null) {
                    // sort on the column's separate sort column instead
                    int columnPos;
                    for (columnPos = 0; columnPos < columnMappings.size(); columnPos++) {
                        if (columnMappings.get(columnPos).getDestination().getCanonicalName().equals(c.getSortColumnName())) {
                            columnIdx = columnPos;
                            c = columnMappings.get(columnPos).getDestination();
                            break;
                        }
                    }
                    // columnPos equals the size only when the loop ran to the end without a break.
                    if (columnPos == columnMappings.size()) {
                        throw new ReportRenderException("Could not find matching sortCol for " + c.getSortColumnName());
                    }
                }

                ServerSortType sortType = c.getType().getServerSortType();
                // Direction comes from the column's default sort order, so anything but ASCENDING
                // sorts descending.
                sortKeys.add(
                    new SortDef(columnIdx.intValue(),
                        sortType,
                        c.getDefaultSortOrder() == DataColumnSortOrder.ASCENDING));

                // A project key followed by an issue number is sorted as one unit, so the issue
                // number column gets no key of its own.
                if (col.getType() == DataColumnType.PROJECT_KEY &&
                    groupingColumnIdx + 1 < groupingColumns.length &&
                    groupingColumns[groupingColumnIdx + 1].getType() == DataColumnType.ISSUE_NUMBER) {
                    // skip the issueNumber column that follows a projectKey column
                    groupingColumnIdx++;
                }
            }
        }

        // if our report contains an issue key column or two, we'd like to sort based on them
        for (DataColumn col : matrix.getColumns()) {
            // Every issue-key column in the matrix gets an ascending key at the end; the index
            // lookup expects the column to have been mapped above.
            if (col.getType() == DataColumnType.ISSUE_KEY) {
                String colName = col.getCanonicalName();
                int colIndex = (Integer) columnNameToIndexMap.get(colName);
                SortDef serverSortDef = new SortDef(colIndex, ServerSortType.ISSUE_KEY, true);
                // An existing SortDef with the same index, ISSUE_KEY type and ascending order
                // blocks the duplicate.
                if (!sortKeys.contains(serverSortDef)) {
                    sortKeys.add(serverSortDef);
                }
            }
        }
    }
}
