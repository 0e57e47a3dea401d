/*
 * Holds the settings of one report query (template, series keys, time period, date range, views,
 * groupings, user and two drilldown flags) and keeps them across Java serialization. The template,
 * views, groupings and user are transient object references, each mirrored by a persisted string
 * key (template name, composite view and grouping keys, user key) that the constructor and the two
 * setters derive. On deserialization readResolve looks those keys up again through the plugin
 * container's report template and user managers. The column helpers flatten views, groupings and
 * the time period into lists that callers scan for flags or synthetic custom field ids.
 */
package com.syverix.dataplane.query;

import com.syverix.dataplane.DateQueryUtil;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.generator.CalculatedValueDefinition;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryConfig
{
    private static final Logger log = LoggerFactory.getLogger(QueryConfig.class);

    /**
     * Transient, so it is not written on serialization; readResolve restores it from
     * queryTemplateKey.
     */
    private transient QueryTemplate queryTemplate;
    /**
     * Template name read once in the constructor and never reassigned here; it is the only
     * persisted link to the template.
     */
    private String queryTemplateKey;
    private List<String> seriesKeys;
    private QueryTimePeriod timePeriod;
    private ParsedDateRange parsedDateRange;
    /**
     * The constructor and setViews derive queryViewKeys from this list, one key per view in the
     * same order, and readResolve rebuilds it from those keys.
     */
    private transient List<QueryView> queryViews;
    private List<String> queryViewKeys;
    /**
     * Paired with queryGroupingKeys the same way queryViews is paired with queryViewKeys.
     */
    private transient List<QueryGrouping> groupings;
    private List<String> queryGroupingKeys;
    /**
     * Restored from userName by readResolve; a null user gives a null userName, so it stays null
     * after deserialization.
     */
    private transient AppUser user;
    private String userName;
    private boolean separateDrilldownRequired;
    private boolean isDrilldownQuery;

    /**
     * Goes through the main constructor, so series keys, views and groupings land in new lists and
     * the key lists are derived again, while the template, view, grouping and user objects
     * themselves are shared.
     */
    public QueryConfig(QueryConfig queryConfig)
    {
        this(queryConfig.queryTemplate, queryConfig.seriesKeys, queryConfig.timePeriod,
             queryConfig.parsedDateRange, queryConfig.queryViews, queryConfig.groupings,
             queryConfig.user, queryConfig.separateDrilldownRequired, queryConfig.isDrilldownQuery);
    }

    /**
     * queryTemplate, queryViews and groupings must be non-null: the template name is read at once
     * and the ArrayList copy constructor throws NullPointerException on a null collection; a null
     * seriesKeys becomes an empty list.
     */
    public QueryConfig(QueryTemplate queryTemplate, List<String> seriesKeys, QueryTimePeriod timePeriod,
                       ParsedDateRange parsedDateRange, List<QueryView> queryViews,
                       List<QueryGrouping> groupings, AppUser user, boolean separateDrilldownRequired,
                       boolean isDrilldownQuery)
    {
        this.queryTemplate = queryTemplate;
        this.queryTemplateKey = queryTemplate.getName();
        this.seriesKeys = new ArrayList<String>();
        if (seriesKeys != null)
        {
            this.seriesKeys.addAll(seriesKeys);
        }
        this.timePeriod = timePeriod;
        this.parsedDateRange = parsedDateRange;
        this.queryViews = new ArrayList<QueryView>(queryViews);
        this.groupings = new ArrayList<QueryGrouping>(groupings);
        this.user = user;
        // Key derivation reads queryTemplate and the copied lists, so these calls stay after those
        // assignments.
        createQueryViewKeys();
        createQueryGroupingKeys();
        this.userName = user != null ? user.getKey() : null;
        this.separateDrilldownRequired = separateDrilldownRequired;
        this.isDrilldownQuery = isDrilldownQuery;
    }

    /**
     * Rebuilds the persisted view keys, combining the template name with each view key through
     * ReportTemplateManager; readResolve passes these keys back to getQueryViewByKey.
     */
    private void createQueryViewKeys()
    {
        queryViewKeys = new ArrayList<String>();
        for (QueryView queryView : queryViews)
        {
            queryViewKeys.add(ReportTemplateManager.getCompositeQueryViewKey(queryTemplate.getName(), queryView.getKey()));
        }
    }

    /**
     * Works like the view keys, but the composite grouping key is built from the template object
     * rather than its name.
     */
    private void createQueryGroupingKeys()
    {
        queryGroupingKeys = new ArrayList<String>();
        for (QueryGrouping grouping : groupings)
        {
            queryGroupingKeys.add(ReportTemplateManager.getCompositeQueryGroupingKey(queryTemplate, grouping.getKey()));
        }
    }

    /**
     * Scans only the views, not groupings or period columns, returning the canonical name of every
     * column carrying the flag in view-then-column order; duplicates are kept and the result is
     * empty when nothing matches.
     */
    public List<String> getMatchingColumnNamesFromViews(QueryColumnFlag flag)
    {
        List<String> matchingColumnNames = new ArrayList<String>();
        List<QueryView> queryViews = getQueryViews();

        for (QueryView view : queryViews)
        {
            QueryColumn[] columns = view.getColumns();

            for (QueryColumn column : columns)
            {
                if (column.hasFlag(flag))
                {
                    matchingColumnNames.add(column.getCanonicalName());
                }
            }
        }

        return matchingColumnNames;
    }

    /**
     * For series keys [a, b] this returns a; with no series keys it returns null.
     */
    public String getRangeAxisColumnKey()
    {
        return (seriesKeys != null && seriesKeys.size() > 0) ? seriesKeys.get(0) : null;
    }

    public boolean isSeparateDrilldownRequired()
    {
        return separateDrilldownRequired;
    }

    public List<String> getSeriesKeys()
    {
        return seriesKeys;
    }

    public QueryTimePeriod getTimePeriod()
    {
        return timePeriod;
    }

    public ParsedDateRange getParsedDateRange()
    {
        return parsedDateRange;
    }

    public List<QueryView> getQueryViews()
    {
        return queryViews;
    }

    public List<QueryGrouping> getGroupings()
    {
        return groupings;
    }

    public AppUser getUser()
    {
        return user;
    }

    public List<QueryColumn> getAllQueryColumns()
    {
        return getAllQueryColumns(false);
    }

    /**
     * Order is every view's columns, then for each grouping its columns followed by its associated
     * view's columns, then the period columns. A column with an outer column is replaced by that
     * outer column. Nothing is deduplicated, so a view both listed and attached to a grouping
     * contributes twice. addJoinColumns appends each view's join columns after its own.
     */
    public List<QueryColumn> getAllQueryColumns(boolean addJoinColumns)
    {
        // get all columns in the views and groupings
        List<QueryColumn> queryColumns = new ArrayList<QueryColumn>();

        for (QueryView queryView : getQueryViews())
        {
            addQueryViewToList(queryView, queryColumns, addJoinColumns);
        }

        for (QueryGrouping grouping : getGroupings())
        {
            for (QueryColumn groupingColumn : grouping.getColumns())
            {
                QueryColumn outerColumn = groupingColumn.getOuterColumn();
                if (outerColumn != null)
                {
                    queryColumns.add(outerColumn);
                }
                else
                {
                    queryColumns.add(groupingColumn);
                }
            }

            QueryView associatedView = grouping.getQueryView();
            if (associatedView != null)
            {
                addQueryViewToList(associatedView, queryColumns, addJoinColumns);
            }
        }

        // Both null and NONE add no period columns.
        if (getTimePeriod() != null && getTimePeriod() != QueryTimePeriod.NONE)
        {
            queryColumns.addAll(Arrays.asList(DateQueryUtil.periodColumnsSimple("AD2", getTimePeriod(), Boolean.FALSE)));
        }

        return queryColumns;
    }

    /**
     * Maps each synthetic custom field id to a column type, first from all columns including join
     * columns, then from each view's join itself. Later puts win, so an id found in both places
     * keeps the join's type; a join with a null id or type adds nothing.
     */
    public Map<Long, DataColumnType> getAllSyntheticCustomFieldIdsUsedInQuery()
    {
        Map<Long, DataColumnType> syntheticIdsUsed = new HashMap<Long, DataColumnType>();

        for (QueryColumn queryColumn : getAllQueryColumns(true))
        {
            if (queryColumn.getSyntheticCustomFieldId() != null)
            {
                syntheticIdsUsed.put(queryColumn.getSyntheticCustomFieldId(), queryColumn.getType());
            }
        }

        for (QueryView queryView : getQueryViews())
        {
            if (queryView.getJoin() != null)
            {
                Long syntheticCustomFieldId = queryView.getJoin().getSyntheticCustomFieldId();
                DataColumnType columnType = queryView.getJoin().getType();
                if (syntheticCustomFieldId != null && columnType != null)
                {
                    syntheticIdsUsed.put(syntheticCustomFieldId, columnType);
                }
            }
        }

        return syntheticIdsUsed;
    }

    /**
     * Join columns are appended as they are, without the outer-column substitution applied to the
     * view's own columns.
     */
    private void addQueryViewToList(QueryView queryView, List<QueryColumn> queryColumns, boolean addJoinColumns)
    {
        for (QueryColumn column : queryView.getColumns())
        {
            QueryColumn outerColumn = column.getOuterColumn();
            if (outerColumn != null)
            {
                queryColumns.add(outerColumn);
            }
            else
            {
                queryColumns.add(column);
            }
        }

        if (addJoinColumns && queryView.getJoin() != null)
        {
            queryColumns.addAll(queryView.getJoin().getColumns());
        }
    }

    /**
     * Stores the given list itself rather than a copy, then regenerates the grouping keys from it
     * so serialization records the new groupings.
     */
    public void setGroupings(List<QueryGrouping> groupings)
    {
        this.groupings = groupings;
        createQueryGroupingKeys();
    }

    /**
     * Same as setGroupings, for views and their keys.
     */
    public void setViews(List<QueryView> queryViews)
    {
        this.queryViews = queryViews;
        createQueryViewKeys();
    }

    public boolean isDrilldownQuery()
    {
        return isDrilldownQuery;
    }

    public QueryTemplate getQueryTemplate()
    {
        return queryTemplate;
    }
    //\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    //    S E R I A L I Z A T I O N    M E T H O D S    T O    R E - B U I L D   T R A N C I E N T    O B J E C T S
    //\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    private Object readResolve()
    {
        // Java serialization calls readResolve after reading the object and uses its return value,
        // so this rebuilds the transient references from the stored keys. Keys recognised as
        // calculated value keys become text views or groupings built from the key alone; any other
        // key must be found by the report template manager, or a RuntimeException ends
        // deserialization.
        ArsenalePluginContainerManager arsenalePluginContainerManager = ArsenalePluginContainerManager.getInstance();
        if (arsenalePluginContainerManager != null) // transient references are only rebuilt when a container is available
        {
            ReportTemplateManager reportTemplateManager =
                    arsenalePluginContainerManager.getComponent("reportTemplateManager", ReportTemplateManager.class);

            queryViews = new ArrayList<QueryView>();
            for (String queryViewKey : queryViewKeys)
            {
                QueryView queryView;
                if (ReportParameters.isCalculatedValueKey(queryViewKey))
                {
                    queryView = QueryCustomFieldUtil.buildTextView(queryViewKey, queryViewKey);
                }
                else
                {
                    queryView = reportTemplateManager.getQueryViewByKey(queryViewKey);
                    if (queryView == null)
                    {
                        throw new RuntimeException(
                                "Could not deserialize QueryConfig object due to missing QueryView: " + queryViewKey);
                    }
                }

                queryViews.add(queryView);
            }

            queryTemplate = reportTemplateManager.getQueryTemplateByKey(queryTemplateKey);

            groupings = new ArrayList<QueryGrouping>();
            for (String groupingKey : queryGroupingKeys)
            {
                QueryGrouping grouping;
                if (ReportParameters.isCalculatedValueKey(groupingKey))
                {
                    grouping = QueryCustomFieldUtil.buildTextGrouping(groupingKey, groupingKey);
                }
                else
                {
                    grouping = reportTemplateManager.getQueryGroupingByKey(groupingKey);
                    if (grouping == null)
                    {
                        throw new RuntimeException(
                                "Could not deserialize QueryConfig object due to missing QueryGrouping: " + groupingKey);
                    }
                }

                groupings.add(grouping);
            }

            AppUserManager userManager =
                    arsenalePluginContainerManager.getComponent("appUserManager", AppUserManager.class);
            if (userName != null)
            {
                user = userManager.getUserByKey(userName);
            }
            else
            {
                user = null;
            }
        }

        return this;
    }

    /**
     * For every calculated value and every config, replaces each grouping and view whose key
     * equals the calculated value's key with one built from its key, name and type (views also
     * take newQueryViewType), keeping positions. The setters run only when something was replaced,
     * which also regenerates the stored keys; each later calculated value works on the lists left
     * by the previous pass.
     */
    public static void reconstructCalculatedValueViewsAndGroupings(List<CalculatedValueDefinition> calculatedValues,
                                                                   List<QueryConfig> queryConfigs,
                                                                   QueryViewType newQueryViewType)
    {
        for (CalculatedValueDefinition calculatedValue : calculatedValues)
        {
            for (QueryConfig queryConfig : queryConfigs)
            {
                boolean viewOrGroupingReplaced = false;

                // fix groupings
                List<QueryGrouping> groupings = queryConfig.getGroupings();
                List<QueryGrouping> newGroupings = new ArrayList<QueryGrouping>();
                for (QueryGrouping grouping : groupings)
                {
                    if (grouping.getKey().equals(calculatedValue.getKey()))
                    {
                        grouping = QueryCustomFieldUtil.buildGrouping(calculatedValue.getKey(),
                                                                      calculatedValue.getName(),
                                                                      calculatedValue.getType());
                        viewOrGroupingReplaced = true;
                    }
                    newGroupings.add(grouping);
                }

                // fix views
                List<QueryView> views = queryConfig.getQueryViews();
                List<QueryView> newViews = new ArrayList<QueryView>();
                for (QueryView view : views)
                {
                    if (view.getKey().equals(calculatedValue.getKey()))
                    {
                        view = QueryCustomFieldUtil.buildView(calculatedValue.getKey(), calculatedValue.getName(),
                                                              calculatedValue.getType(), newQueryViewType);
                        viewOrGroupingReplaced = true;
                    }
                    newViews.add(view);
                }

                if (viewOrGroupingReplaced)
                {
                    queryConfig.setGroupings(newGroupings);
                    queryConfig.setViews(newViews);
                }
            }
        }
    }

    /**
     * Compares the drilldown flags, groupings and their keys, template, view keys and views,
     * series keys, time period by reference, user and user name; parsedDateRange and
     * queryTemplateKey take no part.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        QueryConfig that = (QueryConfig) o;

        if (isDrilldownQuery != that.isDrilldownQuery)
        {
            return false;
        }
        if (separateDrilldownRequired != that.separateDrilldownRequired)
        {
            return false;
        }
        if (groupings != null ? !groupings.equals(that.groupings) : that.groupings != null)
        {
            return false;
        }
        if (queryGroupingKeys != null ?
                !queryGroupingKeys.equals(that.queryGroupingKeys) :
                that.queryGroupingKeys != null)
        {
            return false;
        }

        if (queryTemplate != null ? !queryTemplate.equals(that.queryTemplate) : that.queryTemplate != null)
        {
            return false;
        }
        if (queryViewKeys != null ? !queryViewKeys.equals(that.queryViewKeys) : that.queryViewKeys != null)
        {
            return false;
        }
        if (queryViews != null ? !queryViews.equals(that.queryViews) : that.queryViews != null)
        {
            return false;
        }
        if (seriesKeys != null ? !seriesKeys.equals(that.seriesKeys) : that.seriesKeys != null)
        {
            return false;
        }
        if (timePeriod != that.timePeriod)
        {
            return false;
        }
        if (user != null ? !user.equals(that.user) : that.user != null)
        {
            return false;
        }
        if (userName != null ? !userName.equals(that.userName) : that.userName != null)
        {
            return false;
        }

        return true;
    }

    /**
     * Hashes the same fields equals compares with the usual multiply-by-31 scheme, null counting
     * as 0 and each flag as 1 or 0, so equal configs hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = queryTemplate != null ? queryTemplate.hashCode() : 0;
        result = 31 * result + (seriesKeys != null ? seriesKeys.hashCode() : 0);
        result = 31 * result + (timePeriod != null ? timePeriod.hashCode() : 0);
        result = 31 * result + (queryViews != null ? queryViews.hashCode() : 0);
        result = 31 * result + (queryViewKeys != null ? queryViewKeys.hashCode() : 0);
        result = 31 * result + (groupings != null ? groupings.hashCode() : 0);
        result = 31 * result + (queryGroupingKeys != null ? queryGroupingKeys.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (separateDrilldownRequired ? 1 : 0);
        result = 31 * result + (isDrilldownQuery ? 1 : 0);
        return result;
    }
}
