/*
 * Dashboard element that renders a saved report through the Soy template named by its data set.
 * The data set starts null and must be set with setDataSet before any template getter is called,
 * because all three getters dereference it. getSoyTemplateData builds the template model. Inline
 * rendering forces the chart view; any other data type yields a table-only model, and only when
 * the report's "show" value is "both". An optional legend cap shortens the default chart's legend
 * and appends one item that counts the hidden entries.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportGeneratorShow;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.data.ChartReportData;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.StringReportData;
import com.syverix.dataplane.report.data.view.DataViewKey;
import com.syverix.dataplane.util.dashboard.DashboardColumn;
import com.syverix.dataplane.util.dashboard.DashboardElement;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportDashboardElement extends DashboardElement
{
    private ReportProperties reportProperties;
    private ReportGeneratorShow show;
    private ReportDataSet dataSet;
    private Integer legendMaxCount;
    private I18nResolver i18nResolver;

    public ReportDashboardElement(final DashboardColumn column, final ReportProperties reportProperties, final ReportGeneratorShow show, Integer legendMaxCount, I18nResolver i18nResolver)
    {
        super(column);
        this.reportProperties = reportProperties;
        this.show = show;
        this.legendMaxCount = legendMaxCount;
        this.i18nResolver = i18nResolver;
        this.dataSet = null;
    }

    public ReportProperties getReportProperties()
    {
        return reportProperties;
    }

    public ReportGeneratorShow getShow()
    {
        return show;
    }

    public ReportDataSet getDataSet()
    {
        return dataSet;
    }

    public void setDataSet(final ReportDataSet dataSet)
    {
        this.dataSet = dataSet;
    }

    @Override
    public String getSoyTemplateModule()
    {
        return dataSet.getReportFinalServerSideSoyTemplate().getResourceModuleKey();
    }

    @Override
    public String getSoyTemplatePath()
    {
        return dataSet.getReportFinalServerSideSoyTemplate().getTemplatePath();
    }

    @Override
    public Map<String, ?> getSoyTemplateData(final TemplateData type)
    {
        Map<String, Object> data = new HashMap<String, Object>();
        // The flags added below go into this new map, not into the map returned by getDataSet().
        data.putAll(dataSet.getDataSet());

        data.put("renderAsDiv", true);

        // Runs only when a cap was given, and it changes the chart data held in the data set.
        if (legendMaxCount != null)
        {
            limitChartLegend();
        }

        if (type == TemplateData.INLINE)
        {
            // Inline rendering shows the chart view when the template offers a no-chart variant.
            if (dataSet.getReportFinalServerSideSoyTemplate().getNoChartTemplate() != null)
            {
                Map<String, String> showMap = new HashMap<String, String>();
                showMap.put("value", "chart");
                data.put("show", showMap);
            }
        }
        else
        {
            // For non-inline data, the "show" entry is read as a StringReportData, and a missing
            // entry counts as "". Any value other than "both" returns null, so chart-only and
            // table-only reports produce no second model.
            StringReportData showData = (StringReportData) data.get("show");
            String showValue = "";
            if (showData != null)
            {
                showValue = showData.getValue();
            }

            if (!"both".equals(showValue))
            {
                return null;
            }

            // For "both", the second model asks for the table view with the summary view hidden.
            data.put("hideSummaryView", true);

            Map<String, String> showMap = new HashMap<String, String>();
            showMap.put("value", "table");
            data.put("show", showMap);
        }

        // Both the inline and the table path end with these two flags; only the early null return
        // skips them.
        data.put("hideSectionTitles", true);
        data.put("hideDescriptions", true);

        return data;
    }

    private void limitChartLegend()
    {
        // The chart is looked up under the DEFAULT_CHART key. If no such chart exists, nothing
        // changes.
        ChartReportData chartData  = (ChartReportData) dataSet.get(DataViewKey.DEFAULT_CHART.toString());
        if (chartData != null)
        {
            chartData.setSeriesLegendItems(truncateLegend(chartData.getSeriesLegendItems()));
        }
    }

    private List<ChartReportData.LegendItem> truncateLegend (List<ChartReportData.LegendItem> legendItems)
    {
        // Example: with 12 items and a cap of 10, items 0 to 9 are kept and one item reporting 2
        // hidden entries is appended, 11 items in all. A cap of 0 leaves only that one item. A
        // null list, or one within the cap, is returned as is.
        if (legendItems != null && legendItems.size() > legendMaxCount)
        {
            int hiddenLegendItemsCount = legendItems.size() - legendMaxCount;

            // Copying the sublist into a new ArrayList detaches the result from the original list,
            // so the appended item does not write through to it.
            List<ChartReportData.LegendItem> newLegendItems = new ArrayList<ChartReportData.LegendItem>(
                    legendItems.subList(0, legendMaxCount));
            newLegendItems.add(createHiddenLegendItem(hiddenLegendItemsCount));

            legendItems = newLegendItems;
        }
        return legendItems;
    }

    private ChartReportData.LegendItem createHiddenLegendItem(int hiddenLegendItemsCount)
    {
        // Only the text is filled in: the localized message with the hidden count as its argument.
        // The item is also flagged to omit its shape column.
        ChartReportData.LegendItem hiddenLegendItem = new ChartReportData.LegendItem(null,
                i18nResolver.getText("com.syverix.dataplane.legend.hiddenLegends", new Serializable[] {hiddenLegendItemsCount}), null, 0, 0, null, 0, null, null);
        hiddenLegendItem.setOmitShapeColumn(true);
        return hiddenLegendItem;
    }
}
