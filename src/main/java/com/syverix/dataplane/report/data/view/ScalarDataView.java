/*
 * Computes one statistic (sum, average, average of averages, minimum or maximum) over a single
 * result column and renders it as a labelled scalar. render first resolves the label, a
 * customizer's format and title, and the column's type. It then asks a peer view's format whether
 * primary grouping is shown, computes the number through the matching QueryResult method, and
 * formats it with a custom format string or by column type. Zero exclusion comes from this view's
 * flag or from the report descriptor.
 */
package com.syverix.dataplane.report.data.view;

import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.DataView;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.customizer.StatViewCustomizer;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.report.data.ScalarReportData;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.DisplayFormat;
import com.syverix.dataplane.util.I18nKey;
import com.opensymphony.util.TextUtils;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single value computed from a result column, e.g. sum, average.
 *
 */
public class ScalarDataView extends DataView {

    private static final Logger log = LoggerFactory.getLogger(ScalarDataView.class);

    /**
     * Operation used to compute the value, e.g. sum, average
     *
     */
    public enum Operation {
        COLUMN_SUM,
        COLUMN_AVERAGE,
        COLUMN_MAX,
        COLUMN_MIN,
        COLUMN_AVERAGE_OF_AVERAGES;
    }

    /**
     * Returned by getDisplayKey, so it is also the source of the label's default localized text.
     */
    private I18nKey title;

    private String columnKey;

    /**
     * Passed to the query result only for the two average operations.
     */
    private String numIssuesKey;

    private Operation operation;

    private boolean excludeZeros;

    /**
     * Key of the view whose format decides whether primary grouping applies; null leaves grouping
     * assumed present.
     */
    private String peerViewKey;
    
    /**
     * Uses the UNDEFINED format, no forced zero exclusion and no peer view.
     */
    public ScalarDataView(String key, I18nKey displayKey, I18nKey title, String queryKey, String columnKey, String numIssuesKey, Operation operation) {
    	this(key, displayKey, title, queryKey, DataViewFormat.UNDEFINED, columnKey, numIssuesKey, operation, false, null);
    }

    public ScalarDataView(String key, I18nKey displayKey, I18nKey title, String queryKey, DataViewFormat defaultFormat, 
            String columnKey, String numIssuesKey, Operation operation, String peerViewKey) {
    	this(key, displayKey, title, queryKey, defaultFormat, columnKey, numIssuesKey, operation, false, peerViewKey);
    }

    public ScalarDataView(String key, I18nKey displayKey, I18nKey title, String queryKey, DataViewFormat defaultFormat, 
    		String columnKey, String numIssuesKey, Operation operation, boolean excludeZeros, String peerViewKey) {
        super(key, displayKey, queryKey, defaultFormat);
        this.title = title;
        this.numIssuesKey = numIssuesKey;
        this.columnKey = columnKey;
        this.operation = operation;
        this.excludeZeros = excludeZeros;
        this.peerViewKey = peerViewKey;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    @SneakyThrows
    public ReportData render(QueryResult queryResult, ReportFormat format, DataViewFormat displayFormat, ReportRenderState ctx) {
    	String value;
        double doubleValue = 0;

        // Stays true unless a peer view's format says otherwise, e.g. when there is no peer key or
        // the render state holds no format for it.
        boolean hasPrimaryGrouping = true;
        
        String label = ctx.getText(getDisplayKey());
        
		final StatViewCustomizer customizer = ctx.getRenderCustomizer().getStatViewCustomizer(this.getName());
		String customFormat = null;
		
		if (customizer != null) {
			customFormat = customizer.getFormat();
			final String newTitle = customizer.getTitle();
			if (newTitle != null) {
				// A customizer title replaces the localized label after HTML encoding, so markup
				// characters in it show as text.
				label = TextUtils.htmlEncode(newTitle);
			}
		}
       
		DataColumnType dataColumnType = queryResult.getResultColumnType(columnKey);
		// Columns with no known type are formatted as decimals.
		if (dataColumnType == null) {
			dataColumnType = DataColumnType.FLOAT;
		}
		
		if (peerViewKey != null) {
			// Whether the primary grouping is displayed depends on the peer view's format
			final DataViewFormat peerViewFormat = (DataViewFormat) ctx.getFormats().get(peerViewKey);
			if (peerViewFormat != null) {
				// E.g. a PIE_CHART peer has NO_PRIMARY_GROUPING, so this becomes false and min,
				// max and average are computed without primary grouping.
				hasPrimaryGrouping = peerViewFormat.displaysPrimaryGrouping();
			}
		}

		final ReportDescriptor reportDescriptor = ctx.getResultSet().getReportDescriptor();
		switch (operation) {
			case COLUMN_SUM:
				// Sum uses neither the grouping flag nor zero exclusion.
				doubleValue = queryResult.getResultColumnSum(columnKey);
				break;
			case COLUMN_AVERAGE:
			case COLUMN_AVERAGE_OF_AVERAGES:
		        final boolean aveOfAves = operation == Operation.COLUMN_AVERAGE_OF_AVERAGES;
				doubleValue = queryResult.getResultColumnAverage(columnKey, hasPrimaryGrouping, excludesZeros(reportDescriptor), this.numIssuesKey, aveOfAves);
				// Forces decimal formatting: the average of integer values 1 and 2 is 1.5, which
				// the integer branch would round to 2.
				dataColumnType = DataColumnType.FLOAT;
				break;
			case COLUMN_MIN:
				doubleValue = queryResult.getResultColumnMin(columnKey, hasPrimaryGrouping, excludesZeros(reportDescriptor));
				break;
			case COLUMN_MAX:
				// Max gets the grouping flag but not zero exclusion, unlike min and average.
				doubleValue = queryResult.getResultColumnMax(columnKey, hasPrimaryGrouping);
				break;
			default:
				// Reached only if an Operation constant is added without a case here.
				AppUtil.invalidArgument("Unexpected operation: " + operation);
				break;
    	}
    	
        if (customFormat != null) {
        	try {
        		// The format string receives the computed double in the user's locale, e.g. "%.1f"
        		// turns 3.14159 into 3.1 with a dot or comma by locale. "%d" fails because the
        		// argument is a double, and any such failure is wrapped with the stat's name.
        		value = String.format(ctx.getCurrentUserLocale(), customFormat, doubleValue);
        	} catch (Throwable th) {
        		throw new ReportRenderException("Syntax error in customizer script \"format\" command for stat \"" + this.getName() + "\": " + th.getClass() + ": " + th.getMessage(), th);
        	}
        } else if (dataColumnType == DataColumnType.HOURS) {
	        value = ReportValueFormatter.formatDecimal(doubleValue, DisplayFormat.HTML_LEGEND_AND_CHROME, ctx, format);
        } else if (dataColumnType == DataColumnType.FLOAT) {
	        value = ReportValueFormatter.formatDecimalValue(doubleValue, DisplayFormat.HTML_LEGEND_AND_CHROME, ctx, format);
        } else {
	        int maxDigits = 0;	// Never any fractional digits!
	        int minDigits = 0;	// Never any fractional digits!
	        // Math.round rounds half up, so 2.5 shows as 3 and -2.5 as -2.
	        value = ReportValueFormatter.formatNumberWithDigits(Math.round(doubleValue), minDigits, maxDigits, DisplayFormat.HTML_LEGEND_AND_CHROME, ctx, format);
        }
         
        // The result carries the query result's many-to-one flag together with the localized
        // warning text.
        return new ScalarReportData(label, value, queryResult.isManyToOne(),
        		ctx.getText(new I18nKey("com.syverix.dataplane.builtin.reports.stat.manyToOneWarning")));
    } 
    
    /**
     * Should this view exclude zeros when performing calculations?
     * True if configured for this view or if the report hides zero values.
     */
    private boolean excludesZeros(ReportDescriptor reportDescriptor) {
    	return this.excludeZeros || reportDescriptor.isHideZeroValues();
    }
    
    @Override
    public I18nKey getDisplayKey() {
        return title;
    }
}
