/*
 * Holds the column and grouping layout of a report together with its titles, caption, help keys
 * and drill-down support. The constructor builds the full column list from the views of every
 * query template plus the views from the custom field catalog, and it indexes them by localized
 * display text. Selected columns, groupings, extra groupings, extra columns and help keys start
 * empty and are filled through the add methods. The getters hand out the live lists, and the typed
 * lookups filter the extra groupings and extra columns by data column type.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.drilldown.DrilldownSupport;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportLayout {

    private ReportConfigs spec;
    private List<QueryTemplate> sections;
    private List<ViewEntry> allColumns;
    /**
     * Built once in the constructor in the resolver's language, so later lookups must use display
     * text in that same language.
     */
    private Map<String /*display text*/, String /*column key*/> columnLabels;

    private List<ViewEntry> selectedColumns;

    private List<I18nKey> helpKeys;

    private List<GroupingEntry> groupings;
    private List<GroupingEntry> extraGroupings;
    private List<ViewEntry> extraColumns;

    private String title;
    private String subtitle;

    private I18nKey titleKey;
    private I18nKey subtitleKey;

    private String caption;

    private DrilldownSupport drilldown;

    public ReportLayout(ReportConfigs spec, List<QueryTemplate> sections,
                        ReportCustomFieldCatalog cfCatalog, I18nResolver i18nResolver,
                        DrilldownSupport drilldown) {
        this.spec = spec;
        this.sections = sections;
        this.drilldown = drilldown;

        selectedColumns = new ArrayList<ViewEntry>();
        allColumns = new ArrayList<ViewEntry>();
        helpKeys = new ArrayList<I18nKey>();
        groupings = new ArrayList<GroupingEntry>();
        extraGroupings = new ArrayList<GroupingEntry>();
        extraColumns = new ArrayList<ViewEntry>();

        // Template views come first in allColumns, followed by the catalog's custom field views.
        for (QueryTemplate template : sections) {
            for (QueryView v : template.getViews())
                allColumns.add(new ViewEntry(v, template));
        }

        allColumns.addAll(cfCatalog.getAllViews());

        columnLabels = new HashMap<String, String>();

        // When two views share a display text, the later one in allColumns wins, so catalog views
        // override template views with the same label.
        for (ViewEntry ve : allColumns)
            columnLabels.put(ve.getView().getDisplayText(i18nResolver), ve.getView().getKey());
    }

    public List<ViewEntry> getSelectedColumns() {
        return selectedColumns;
    }

    public void addSelectedColumn(ViewEntry viewEntry) {
        selectedColumns.add(viewEntry);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public I18nKey getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(I18nKey titleKey) {
        this.titleKey = titleKey;
    }

    public I18nKey getSubtitleKey() {
        return subtitleKey;
    }

    public void setSubtitleKey(I18nKey subtitleKey) {
        this.subtitleKey = subtitleKey;
    }

    public ReportConfigs getSpec() {
        return spec;
    }

    public DrilldownSupport getDrilldown() {
        return drilldown;
    }

    public void setDrilldown(DrilldownSupport drilldown) {
        this.drilldown = drilldown;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<ViewEntry> getAllColumns() {
        return allColumns;
    }

    /**
     * Returns the column key for a localized label, or null when no view has that label.
     */
    public String getColumnLabel(String displayText) {
        return columnLabels.get(displayText);
    }

    public List<QueryTemplate> getSections() {
        return sections;
    }

    public void addHelpKey(I18nKey i18nKey) {
        helpKeys.add(i18nKey);
    }

    public List<I18nKey> getHelpKeys() {
        return helpKeys;
    }

    public void addGrouping(GroupingEntry groupingEntry) {
        groupings.add(groupingEntry);
    }

    public List<GroupingEntry> getGroupings() {
        return groupings;
    }

    /**
     * Compares the key against each regular grouping's key; extra groupings are not searched, and
     * a null key throws NullPointerException.
     */
    public boolean hasGrouping(String key) {
        for (GroupingEntry entry : groupings) {
            if (key.equals(entry.getGrouping().getKey()))
                return true;
        }

        return false;
    }

    public void addExtraGrouping(GroupingEntry groupingEntry) {
        extraGroupings.add(groupingEntry);
    }

    public void addExtraColumn(ViewEntry viewEntry) {
        extraColumns.add(viewEntry);
    }

    public List<GroupingEntry> getExtraGroupings() {
        return extraGroupings;
    }

    /**
     * Looks only at extra groupings; regular groupings are never returned here.
     */
    public List<GroupingEntry> getDateGroupings() {
        return findGroupingsOfType(DataColumnType.DATE);
    }

    private List<GroupingEntry> findGroupingsOfType(DataColumnType type) {
        List<GroupingEntry> result = new ArrayList<GroupingEntry>();

        for (GroupingEntry entry : extraGroupings) {
            if (isGroupingOfType(entry, type))
                result.add(entry);
        }

        return result;
    }

    private static boolean isGroupingOfType(GroupingEntry entry, DataColumnType type) {
        QueryGrouping g = entry.getGrouping();
        // The length check keeps getPrimaryColumn from being used on a grouping with no columns,
        // which would count as no match.
        return g.getColumns().length > 0 && g.getPrimaryColumn().getType() == type;
    }

    public List<ViewEntry> getExtraColumns() {
        return extraColumns;
    }

    /**
     * Looks only at extra columns and matches on their first or second column type.
     */
    public List<ViewEntry> getFloatExtraColumns() {
        return findExtraColumnsOfType(DataColumnType.FLOAT);
    }

    private List<ViewEntry> findExtraColumnsOfType(DataColumnType type) {
        List<ViewEntry> result = new ArrayList<ViewEntry>();

        for (ViewEntry entry : extraColumns) {
            if (isColumnOfType(entry, type)) {
                result.add(entry);
            }
        }

        return result;
    }

    private static boolean isColumnOfType(ViewEntry entry, DataColumnType type) {
        QueryView v = entry.getView();
        // A view matches if either of its first two columns has the type; for example, a view
        // whose columns are a string and then a float matches FLOAT, while a float in third place
        // does not.
        return v.getColumns().length > 0 && v.getColumns()[0].getType() == type ||
                v.getColumns().length > 1 && v.getColumns()[1].getType() == type;
    }
}
