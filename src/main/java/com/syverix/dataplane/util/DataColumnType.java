/*
 * Defines the fixed set of report column types as pseudo-enum singletons, each built with an
 * integer value, a name, the primitive type that stores its values and a flag saying whether that
 * storage may hold nulls. Constants that need special behaviour are anonymous subclasses that
 * override the numeric and date flags, the server sort type, or toDisplayValue, and each of these
 * hands off to a matching ReportValueFormatter method. getPrimitiveArrayClass combines the
 * primitive type and the null flag to choose a storage array class. Because both of those fields
 * are transient, readResolve maps a deserialized integer value back to its constant, so any new
 * constant also needs a case there.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.PrimitiveArray;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.report.ReportFormat;

import java.io.InvalidObjectException;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The type of a report column; it is a pseudo-enum. Note that this data column type is not the
 * same as the primitive type that holds the column's values.
 */
@XmlRootElement
public class DataColumnType extends PseudoEnum {

    /**
     * Plain string column that keeps every base-class default: it is neither numeric nor a date,
     * sorts as STRING and is formatted through formatText.
     */
    public static final DataColumnType TEXT =
        new DataColumnType(0, "TEXT", DataColumnPrimitiveType.STRING, true);

    /**
     * Built with the three-argument constructor, so permitsNull is false and its values use the
     * primitive type's ordinary array class.
     */
    public static final DataColumnType INTEGER = new DataColumnType(1, "INTEGER", DataColumnPrimitiveType.INTEGER) {
        @Override
        public boolean isNumericType() {
            return true;
        }

        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.INTEGER;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatIntegerText(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    // For floating point numbers.
    public static final DataColumnType FLOAT = new DataColumnType(2, "FLOAT", DataColumnPrimitiveType.DOUBLE, true) {
        // Numeric and sorted as FLOAT on the server; unlike INTEGER it is built with permitsNull
        // true.
        @Override
        public boolean isNumericType() {
            return true;
        }

        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.FLOAT;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatDecimalText(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    /**
     * Marked as a date type but still sorts as STRING, since getServerSortType is not overridden.
     */
    public static final DataColumnType DATE = new DataColumnType(3, "DATE", DataColumnPrimitiveType.DATE, true) {
        @Override
        public boolean isDateType() {
            return true;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatDate(value, displayFormat, appContext, reportFormat);
        }
    };

    /**
     * Same storage, numeric flag and FLOAT sort as FLOAT, but display goes through
     * formatDecimalString instead of formatDecimalText.
     */
    public static final DataColumnType HOURS = new DataColumnType(4, "HOURS", DataColumnPrimitiveType.DOUBLE, true) {
        @Override
        public boolean isNumericType() {
            return true;
        }

        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.FLOAT;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatDecimalString(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    public static final DataColumnType USERNAME = new DataColumnType(5, "USERNAME", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatUser(value, displayFormat, appContext, reportFormat);
        }
    };

    /**
     * The only override here that declares RenderingPermissionException; the other overrides drop
     * it from their throws clause, but callers holding a plain DataColumnType reference must still
     * handle it.
     */
    public static final DataColumnType PROJECT_NAME = new DataColumnType(6, "PROJECT_NAME", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) throws RenderingPermissionException {
            return ReportValueFormatter.formatProject(value, displayFormat, appContext, reportFormat);
        }
    };

    /**
     * Keeps string storage and a false numeric flag, but asks the server for its own ISSUE_KEY
     * sort order rather than STRING.
     */
    public static final DataColumnType ISSUE_KEY = new DataColumnType(7, "ISSUE_KEY", DataColumnPrimitiveType.STRING, true) {
        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.ISSUE_KEY;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatIssueKey(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    /**
     * Value 8 is not used by any constant; this type and EMPTY behave exactly like TEXT apart from
     * their value and name.
     */
    public static final DataColumnType WIDE_TEXT =
        new DataColumnType(9, "WIDE_TEXT", DataColumnPrimitiveType.STRING, true);

    public static final DataColumnType EMPTY =
        new DataColumnType(10, "EMPTY", DataColumnPrimitiveType.STRING, true);

    /**
     * Long storage without null permission, yet isNumericType stays false and it sorts as STRING;
     * ISSUE_COUNT and LONG share its storage but override both.
     */
    public static final DataColumnType ISSUE_NUMBER =
        new DataColumnType(11, "ISSUE_NUMBER", DataColumnPrimitiveType.LONG);

    public static final DataColumnType PROJECT_KEY =
        new DataColumnType(12, "PROJECT_KEY", DataColumnPrimitiveType.STRING, true);

    /**
     * Date storage, yet isDateType returns false and values are formatted as plain text, unlike
     * DATE and DATE_TIME.
     */
    public static final DataColumnType SYNTHETIC_DATE =
        new DataColumnType(14, "SYNTHETIC_DATE", DataColumnPrimitiveType.DATE, true);

    /**
     * ISSUE_COUNT and LONG behave identically: non-null long storage, numeric, INTEGER server sort
     * and integer text formatting.
     */
    public static final DataColumnType ISSUE_COUNT =
        new DataColumnType(15, "ISSUE_COUNT", DataColumnPrimitiveType.LONG) {
        @Override
        public boolean isNumericType() {
            return true;
        }

        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.INTEGER;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatIntegerText(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    // The status of an issue
    public static final DataColumnType STATUS =
        new DataColumnType(16, "STATUS", DataColumnPrimitiveType.STRING, true) {
        // Values are stored as strings but the server is asked to sort them as INTEGER; PRIORITY
        // does the same.
        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.INTEGER;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatStatus(value, displayFormat, appContext, reportFormat);
        }
    };

    // The priority of an issue
    public static final DataColumnType PRIORITY =
        new DataColumnType(17, "PRIORITY", DataColumnPrimitiveType.STRING, true) {
        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.INTEGER;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatPriority(value, displayFormat, appContext, reportFormat);
        }
    };

    /**
     * Has no overrides, so it stores, sorts and formats like TEXT.
     */
    public static final DataColumnType SELECT_LIST =
        new DataColumnType(18, "SELECT_LIST", DataColumnPrimitiveType.STRING, true);

    public static final DataColumnType ISSUE_LINK_TYPE =
        new DataColumnType(20, "ISSUE_LINK_TYPE", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatIssueLinkType(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    /**
     * A date type like DATE, but formatted through formatTimestamp instead of formatDate.
     */
    public static final DataColumnType DATE_TIME = new DataColumnType(22, "DATE_TIME", DataColumnPrimitiveType.DATE, true) {
        @Override
        public boolean isDateType() {
            return true;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatTimestamp(value, displayFormat, appContext, reportFormat);
        }
    };

    public static final DataColumnType LONG = new DataColumnType(23, "LONG", DataColumnPrimitiveType.LONG) {
        @Override
        public boolean isNumericType() {
            return true;
        }

        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.INTEGER;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatIntegerText(value, displayFormat, appContext,
                    reportFormat);
        }
    };

    /**
     * Values pass through formatSanitizedHtml rather than the base text formatting.
     */
    public static final DataColumnType HTML =
        new DataColumnType(24, "HTML", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatSanitizedHtml(value, displayFormat, appContext, reportFormat);
        }
    };

    public static final DataColumnType RESOLUTION =
        new DataColumnType(25, "RESOLUTION", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatResolution(value, displayFormat, appContext, reportFormat);
        }
    };

    public static final DataColumnType ISSUE_TYPE =
        new DataColumnType(26, "ISSUE_TYPE", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatIssueType(value, displayFormat, appContext, reportFormat);
        }
    };

    public static final DataColumnType URL =
        new DataColumnType(27, "URL", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatUrl(value, displayFormat, appContext, reportFormat);
        }
    };

    /**
     * Integer storage that permits nulls and sorts as INTEGER, yet isNumericType remains false.
     */
    public static final DataColumnType STATUS_CATEGORY =
        new DataColumnType(28, "STATUS_CATEGORY", DataColumnPrimitiveType.INTEGER, true) {
        @Override
        public ServerSortType getServerSortType() {
            return ServerSortType.INTEGER;
        }

        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatStatusCategory(value, displayFormat, appContext, reportFormat);
        }
    };

    public static final DataColumnType TEMPO_CHECKBOX =
        new DataColumnType(29, "TEMPO_CHECKBOX", DataColumnPrimitiveType.STRING, true) {
        @Override
        public String toDisplayValue(String value, DisplayFormat displayFormat,
                ReportContext2 appContext, ReportFormat reportFormat) {
            return ReportValueFormatter.formatCheckbox(value, displayFormat, appContext, reportFormat);
        }
    };

    /**
     * Transient, so it is not written during serialization; readResolve swaps the deserialized
     * instance for the constant that holds it.
     */
    private transient DataColumnPrimitiveType primitiveType;
    // If column of this type can have null values
    private transient boolean permitsNull;
    
    /**
     * Defaults permitsNull to false; INTEGER, ISSUE_NUMBER, ISSUE_COUNT and LONG are the constants
     * built this way.
     */
    private DataColumnType(int value, String name, DataColumnPrimitiveType primitiveType) {
        this(value, name, primitiveType, false);
    }

    private DataColumnType(int value, String name, DataColumnPrimitiveType primitiveType, boolean permitsNull) {
        super(value, name);
        this.primitiveType = primitiveType;
        this.permitsNull = permitsNull;
    }

    /**
     * Default for every type that does not override it; INTEGER, ISSUE_COUNT, LONG, STATUS,
     * PRIORITY and STATUS_CATEGORY return INTEGER, FLOAT and HOURS return FLOAT, and ISSUE_KEY
     * returns ISSUE_KEY.
     */
    public ServerSortType getServerSortType() {
        return ServerSortType.STRING;
    }

    public DataColumnPrimitiveType getPrimitiveType() {
        return this.primitiveType;
    }

    /**
     * Chooses the null-permitting array class only when this type permits nulls and the primitive
     * type supplies such a class; otherwise it falls back to the ordinary array class. Example:
     * FLOAT permits nulls, so it gets DOUBLE's null-permitting class when that is non-null, while
     * INTEGER does not permit nulls and always gets the ordinary class.
     */
    public Class<? extends PrimitiveArray> getPrimitiveArrayClass() {
        return (permitsNull && primitiveType.getPrimitiveNullPermittingArrayClass() != null)
            ? this.primitiveType.getPrimitiveNullPermittingArrayClass()
            : this.primitiveType.getPrimitiveArrayClass();
    }

    /**
     * Return true if the DataColumnType is a numeric type.
     */
    public boolean isNumericType() {
        // Overridden to return true only by INTEGER, FLOAT, HOURS, ISSUE_COUNT and LONG.
        return false;
    }

    /**
     * Return a string version of the value. This is usually just the text, but subclasses could use
     * other formatting.
     */
    public String toDisplayValue(String value, DisplayFormat displayFormat, ReportContext2 appContext, ReportFormat reportFormat) throws RenderingPermissionException {
        // Used unchanged by TEXT, WIDE_TEXT, EMPTY, ISSUE_NUMBER, PROJECT_KEY, SYNTHETIC_DATE and
        // SELECT_LIST.
        return ReportValueFormatter.formatText(value, displayFormat, appContext, reportFormat);
    }

    /**
     * Overridden to return true only by DATE and DATE_TIME.
     */
    public boolean isDateType() {
        return false;
    }

    /**
     * Returning the shared constant keeps identity comparisons working after deserialization and
     * restores the transient primitive type and null flag, which the deserialized copy lacks.
     */
    @Override
    public Object readResolve() throws InvalidObjectException {
        // Each case must match the value passed to that constant's constructor; a mismatched
        // number would resolve to the wrong type.
        switch (getValue()) {
            case 0:
                return TEXT;
            case 1:
                return INTEGER;
            case 2:
                return FLOAT;
            case 3:
                return DATE;
            case 4:
                return HOURS;
            case 5:
                return USERNAME;
            case 6:
                return PROJECT_NAME;
            case 7:
                return ISSUE_KEY;
            case 9:
                return WIDE_TEXT;
            case 10:
                return EMPTY;
            case 11:
                return ISSUE_NUMBER;
            case 12:
                return PROJECT_KEY;
            case 14:
                return SYNTHETIC_DATE;
            case 15:
                return ISSUE_COUNT;
            case 16:
                return STATUS;
            case 17:
                return PRIORITY;
            case 18:
                return SELECT_LIST;
            case 20:
                return ISSUE_LINK_TYPE;
            case 22:
                return DATE_TIME;
            case 23:
                return LONG;
            case 24:
                return HTML;
            case 25:
                return RESOLUTION;
            case 26:
                return ISSUE_TYPE;
            case 27:
                return URL;
            case 28:
                return STATUS_CATEGORY;
            case 29:
                return TEMPO_CHECKBOX;
            // Values with no constant, such as the gaps 8, 13, 19 and 21 or anything above 29,
            // make deserialization fail here.
            default:
                throw new InvalidObjectException("Unexpected serialized value: " + getValue());
        }
    }
}
