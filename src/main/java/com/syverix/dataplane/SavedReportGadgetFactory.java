/*
 * Turns a saved-report gadget's settings into a ReportDashboardElement. It reads the report id,
 * the show mode and an optional legend cap, then loads the report's properties through
 * SavedReportManager. It returns null when the report is not found, access is refused or the saved
 * report is invalid. The element it returns has no data set yet.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportGeneratorShow;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.dashboard.DashboardElement;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

public class SavedReportGadgetFactory extends GadgetElementFactory
{
    private SavedReportManager savedReportManager;
    private I18nResolver i18nResolver;

    public SavedReportGadgetFactory(final SavedReportManager savedReportManager, final I18nResolver i18nResolver)
    {
        this.savedReportManager = savedReportManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getGadgetUri()
    {
        return "rest/gadgets/1.0/g/com.syverix.dataplane:arsenaleDataplaneGadget/gadgets/dataplane/gadget.xml";
    }

    @Override
    public DashboardElement createElement(final ColumnLayout columnLayout, final Map<String, String> params)
    {
        String savedReport = params.get("report");
        String showParam = params.get("show");
        Integer legendMaxCount = parseLegendMaxCount(params);

        ReportGeneratorShow show;
        // A missing "show" setting defaults to CHART; any other value is left to
        // ReportGeneratorShow.fromString.
        if (showParam == null)
        {
            show = ReportGeneratorShow.CHART;
        }
        else
        {
            show = ReportGeneratorShow.fromString(showParam);
        }

        try
        {
            ReportProperties reportProperties = null;
            // With no "report" setting, the properties stay null and an element is still returned.
            if (savedReport != null)
            {
                reportProperties = savedReportManager.getReportProperties(savedReport);
            }
            return new ReportDashboardElement(columnLayout.getColumn(), reportProperties, show, legendMaxCount, i18nResolver);
        }
        catch (SavedReportNotFoundException ex)
        {
            return null;
        }
        catch (PermissionException ex)
        {
            return null;
        }
        catch (InvalidSavedReportException ex)
        {
            return null;
        }
    }

    private Integer parseLegendMaxCount(Map<String, String> params)
    {
        Integer legendMaxCount = null;
        try
        {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing "legendMaxCount" or a value like "ten" gives null, meaning no
            // cap; "10" gives 10.
            legendMaxCount = Integer.parseInt(params.get("legendMaxCount"));
        }
        catch (NumberFormatException e) {}
        return legendMaxCount;
    }
}
