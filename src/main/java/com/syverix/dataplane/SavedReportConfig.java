package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportSharing;
import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.List;

/**
 * The stored configuration of a saved report: the report template it runs, its owner, its option selections
 * (including its customizer script and the scripts of its calculated values) and its sharing.
 */
public class SavedReportConfig
{
    private final String reportId;
    private final String reportTemplateKey;
    private final String ownerKey;
    private final String name;
    private final String description;
    private final List<ReportConfigSelection> configSelections;
    private final ReportSharing sharing;
    private final boolean viewPermission;
    private final boolean editPermission;

    public SavedReportConfig(String reportId, String reportTemplateKey, String ownerKey, String name, String description,
                             List<ReportConfigSelection> configSelections, ReportSharing sharing,
                             boolean viewPermission, boolean editPermission)
    {
        this.reportId = reportId;
        this.reportTemplateKey = reportTemplateKey;
        this.ownerKey = ownerKey;
        this.name = name;
        this.description = description;
        this.configSelections = configSelections;
        this.sharing = sharing;
        this.viewPermission = viewPermission;
        this.editPermission = editPermission;
    }

    /**
     * The id (guid) of the saved report.
     */
    public String getReportId()
    {
        return reportId;
    }

    /**
     * The key of the report template the saved report runs.
     */
    public String getReportTemplateKey()
    {
        return reportTemplateKey;
    }

    public String getTemplateId()
    {
        return getReportTemplateKey();
    }

    public String getKey()
    {
        return getReportTemplateKey();
    }

    /**
     * The user key of the owner of the saved report.
     */
    public String getOwnerKey()
    {
        return ownerKey;
    }

    public String getUserKey()
    {
        return getOwnerKey();
    }

    /**
     * The name the saved report is shown under, as a report template shows its name key.
     */
    public String getSummaryKey()
    {
        return name;
    }

    public List<ReportConfigSelection> getConfigSelections()
    {
        return configSelections;
    }

    /**
     * The customizer script of the saved report (its "script" selection), or null if it has none.
     */
    public String getGroovyScript()
    {
        List<String> lines = ReportConfigSelection.getSelectedValues(configSelections, "script");
        if (lines == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines)
        {
            sb.append(line);
        }
        return sb.toString();
    }

    public String getReportConfigJson()
    {
        return getGroovyScript();
    }

    /**
     * The script of the calculated value saved under the given key, or null if the report has no such value.
     */
    public String getScriptSource(String calculatedValueKey)
    {
        ReportConfigSelection selection = ReportConfigSelection.findReportConfigSelection(configSelections, calculatedValueKey);
        if (selection == null || selection.getExtraParameters() == null)
        {
            return null;
        }
        Object script = selection.getExtraParameters().get("cvScript");
        return script != null ? script.toString() : null;
    }
}
