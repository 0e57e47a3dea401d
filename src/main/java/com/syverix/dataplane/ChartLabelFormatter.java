/*
 * Formats tooltip and label text for chart items. The constructor loads fifteen tooltip and
 * fifteen label patterns from localized text under matching key names, and builds locale-specific
 * number, integer and percent formats. formatItem picks one pattern key from the categoryMode
 * flag, the item's series flag and the showSeries and showPercent flags. It looks that key up in
 * the tooltip or label map and fills the pattern with six positional arguments from
 * formatArguments.
 */
package com.syverix.dataplane;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds tooltip and label text for chart items from MessageFormat
 * patterns, with flags for category mode, series display and percentages.
 */
public class ChartLabelFormatter {
    /**
     * Pattern key to localized MessageFormat pattern. Both maps use the same fifteen keys and
     * differ only in the text prefix they are read from.
     */
    private Map<String,String> tooltipFormats, labelFormats;
    /**
     * Unit words supplied as the last format argument.
     */
    private String issueUnits, singularUnit;
    private DateFormat dateFormat;
    /**
     * numberFormat always shows exactly two decimals, integerFormat formats whole counts, and
     * percentFormat shows at most one decimal.
     */
    private NumberFormat numberFormat, integerFormat, percentFormat;
    /**
     * Indexed by the item's index; the matching column label is prefixed to the count argument.
     */
    private List<ColumnBinding> columns;
    private boolean categoryMode;
    /**
     * In formatItem this flag selects the pattern variant whose key contains Value. When it is
     * false the variant without Value is used, except in the plain value case.
     */
    private boolean showSeries;
    private boolean showPercent;

    public ChartLabelFormatter(boolean categoryMode, boolean showSeries,
            boolean showPercent, DateFormat dateFormat,
            ReportRenderState state, List<ColumnBinding> columns) {
        // Keys follow one scheme: optional category, optional series, then value and/or percent,
        // ending in FormatString. formatItem builds exactly these names.
        tooltipFormats = new HashMap<String,String>();
        tooltipFormats.put("categorySeriesValuePercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.categorySeriesValuePercentFormatString"));
        tooltipFormats.put("categorySeriesValueFormatString",
                state.getText("com.syverix.dataplane.tooltips.categorySeriesValueFormatString"));
        tooltipFormats.put("categorySeriesPercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.categorySeriesPercentFormatString"));
        tooltipFormats.put("categorySeriesFormatString",
                state.getText("com.syverix.dataplane.tooltips.categorySeriesFormatString"));
        tooltipFormats.put("categoryValuePercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.categoryValuePercentFormatString"));
        tooltipFormats.put("categoryValueFormatString",
                state.getText("com.syverix.dataplane.tooltips.categoryValueFormatString"));
        tooltipFormats.put("categoryPercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.categoryPercentFormatString"));
        tooltipFormats.put("categoryFormatString",
                state.getText("com.syverix.dataplane.tooltips.categoryFormatString"));
        tooltipFormats.put("seriesValuePercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.seriesValuePercentFormatString"));
        tooltipFormats.put("seriesValueFormatString",
                state.getText("com.syverix.dataplane.tooltips.seriesValueFormatString"));
        tooltipFormats.put("seriesPercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.seriesPercentFormatString"));
        tooltipFormats.put("seriesFormatString",
                state.getText("com.syverix.dataplane.tooltips.seriesFormatString"));
        tooltipFormats.put("valuePercentFormatString",
                state.getText("com.syverix.dataplane.tooltips.valuePercentFormatString"));
        tooltipFormats.put("valueFormatString",
                state.getText("com.syverix.dataplane.tooltips.valueFormatString"));
        tooltipFormats.put("percentFormatString",
                state.getText("com.syverix.dataplane.tooltips.percentFormatString"));

        labelFormats = new HashMap<String,String>();
        labelFormats.put("categorySeriesValuePercentFormatString",
                state.getText("com.syverix.dataplane.labels.categorySeriesValuePercentFormatString"));
        labelFormats.put("categorySeriesValueFormatString",
                state.getText("com.syverix.dataplane.labels.categorySeriesValueFormatString"));
        labelFormats.put("categorySeriesPercentFormatString",
                state.getText("com.syverix.dataplane.labels.categorySeriesPercentFormatString"));
        labelFormats.put("categorySeriesFormatString",
                state.getText("com.syverix.dataplane.labels.categorySeriesFormatString"));
        labelFormats.put("categoryValuePercentFormatString",
                state.getText("com.syverix.dataplane.labels.categoryValuePercentFormatString"));
        labelFormats.put("categoryValueFormatString",
                state.getText("com.syverix.dataplane.labels.categoryValueFormatString"));
        labelFormats.put("categoryPercentFormatString",
                state.getText("com.syverix.dataplane.labels.categoryPercentFormatString"));
        labelFormats.put("categoryFormatString",
                state.getText("com.syverix.dataplane.labels.categoryFormatString"));
        labelFormats.put("seriesValuePercentFormatString",
                state.getText("com.syverix.dataplane.labels.seriesValuePercentFormatString"));
        labelFormats.put("seriesValueFormatString",
                state.getText("com.syverix.dataplane.labels.seriesValueFormatString"));
        labelFormats.put("seriesPercentFormatString",
                state.getText("com.syverix.dataplane.labels.seriesPercentFormatString"));
        labelFormats.put("seriesFormatString",
                state.getText("com.syverix.dataplane.labels.seriesFormatString"));
        labelFormats.put("valuePercentFormatString",
                state.getText("com.syverix.dataplane.labels.valuePercentFormatString"));
        labelFormats.put("valueFormatString",
                state.getText("com.syverix.dataplane.labels.valueFormatString"));
        labelFormats.put("percentFormatString",
                state.getText("com.syverix.dataplane.labels.percentFormatString"));

        issueUnits = state.getText("com.syverix.dataplane.tooltips.issueUnits");
        singularUnit = state.getText("com.syverix.dataplane.tooltips.issueUnitsSingular");
        this.dateFormat = dateFormat;
        numberFormat = NumberFormat.getInstance(state.getCurrentUserLocale());
        // Minimum and maximum fraction digits are both 2, so 3 formats as 3.00 and 1234.567 as
        // 1,234.57 in an English locale.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        integerFormat = NumberFormat.getIntegerInstance(state.getCurrentUserLocale());
        percentFormat = NumberFormat.getPercentInstance(state.getCurrentUserLocale());
        // The percent format multiplies by 100, so 0.1234 becomes 12.3% and 0.25 becomes 25%.
        percentFormat.setMaximumFractionDigits(1);
        this.categoryMode = categoryMode;
        this.showSeries = showSeries;
        this.showPercent = showPercent;
        this.columns = columns;
    }

    /**
     * Returns the raw tooltip pattern, not a formatted string.
     */
    public String getDefaultTooltipFormat() {
        return tooltipFormats.get("categorySeriesValueFormatString");
    }

    /**
     * The singular word is chosen only for a count of exactly 1, so 0 and 2 both take the plural.
     */
    private String unitName(boolean singular) {
        return singular ? singularUnit : issueUnits;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public NumberFormat getIntegerFormat() {
        return integerFormat;
    }

    public NumberFormat getPercentFormat() {
        return percentFormat;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public String formatTooltip(TooltipItem item) {
        return formatItem(item, true);
    }

    public String formatLabel(TooltipItem item) {
        return formatItem(item, false);
    }

    private String formatItem(TooltipItem item, boolean isToolTip) {
        String format = "";
        boolean isSeries = item.isSeries();

        // Example: categoryMode true, a non-series item, showPercent true and showSeries false
        // select categoryPercentFormatString.
        if (categoryMode) {
            if (isSeries) {
                if (showPercent) {
                    format = showSeries ? "categorySeriesValuePercentFormatString" : "categorySeriesPercentFormatString";
                } else {
                    format = showSeries ? "categorySeriesValueFormatString" : "categorySeriesFormatString";
                }
            } else {
                if (showPercent) {
                    format = showSeries ? "categoryValuePercentFormatString" : "categoryPercentFormatString";
                } else {
                    format = showSeries ? "categoryValueFormatString" : "categoryFormatString";
                }
            }
        } else {
            if (isSeries) {
                if (showPercent) {
                    format = showSeries ? "seriesValuePercentFormatString" : "seriesPercentFormatString";
                } else {
                    format = showSeries ? "seriesValueFormatString" : "seriesFormatString";
                }
            } else {
                if (showPercent) {
                    format = showSeries ? "valuePercentFormatString" : "percentFormatString";
                } else {
                    // The only branch where showSeries makes no difference.
                    format = "valueFormatString";
                }
            }
        }

        String column = "";
        // A null column list, or an index outside it, leaves the column label empty.
        if (columns != null && item.getIndex() >= 0 && item.getIndex() < columns.size())
            column = columns.get(item.getIndex()).getLabel();
        String message;
        if (isToolTip)
            message = tooltipFormats.get(format);
        else
            message = labelFormats.get(format);

        // MessageFormat syntax applies, so single quotes in localized patterns quote literal text
        // and braces mark the numbered arguments.
        return MessageFormat.format(message, formatArguments(item, column));
    }

    private Object[] formatArguments(TooltipItem item, String column) {
        // Arguments are positional: 0 category, 1 series, 2 value text, 3 formatted percent, 4
        // column label joined directly to the formatted count, 5 unit word. With label Hours and
        // count 3, argument 4 is Hours3.
        return new Object[] {
            item.getCategory(), item.getSeries(), item.getValueText(),
            getPercentFormat().format(item.getPercent()),
            column + getIntegerFormat().format(item.getCount()),
            unitName(item.getCount() == 1)
        };
    }
}
