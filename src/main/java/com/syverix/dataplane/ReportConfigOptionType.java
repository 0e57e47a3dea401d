/*
 * Base type for report configuration options, and a registry of shared built-in instances held in
 * static fields, some under a second name. Subclasses supply getOptionKey and createOption, which
 * builds a ReportConfigOption from a ReportConfigContext. Helpers turn query views or groupings
 * into values sorted and bundled by view type, strip values by key, and pick a single default.
 * Dependent parameters are filled through addDependentParams. applyDefaults calls it with true and
 * applyAllDefaults, reached from validateOptions, with false. The base version does nothing.
 * Server-side validation returns null unless a subclass overrides it.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.spec.DeferredSpecValidateException;
import com.syverix.dataplane.report.config.spec.ReportConfigOptionStatusFilterSpec;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base type of the report configuration options.
 */
public abstract class ReportConfigOptionType
{
    /**
     * Default status filters, OPEN_STATUS for FROM_STATUS_OPTION and RESOLVED_STATUS for
     * TO_STATUS_OPTION.
     */
    public static final StatusFilter OPEN_STATUS     = new StatusFilter("Open", 1);
    public static final StatusFilter RESOLVED_STATUS = new StatusFilter("Resolved", 5);

    /**
     * These instances are built when the class initialises, in declaration order. A field can
     * therefore use only those declared above it, as the aliases and status options do. The fields
     * are not final, so reassigning one changes what every later reader sees.
     */
    public static ReportConfigOptionType JQL_OPTION                         = new JqlOption();

    public static ReportConfigOptionType CURRENT_VIEW_OPTION                = new MasterControlViewsOption(true, false, QueryViewType.CURRENT);
    public static ReportConfigOptionType CURRENT_CONFIG_OPTION              = new FlatViewOption(true, false, false);
    public static ReportConfigOptionType CURRENT_CONFIG_VIEW_OPTION         = new FlatViewOption(true, true, false);

    public static ReportConfigOptionType GROUPING_OPTION                    = new SumViewOption();
    public static ReportConfigOptionType UNCONFIGURED_SUM_OPTION            = new ViewTypeOption(QueryViewType.UNCONFIGURED_SUM);
    public static ReportConfigOptionType SUM_OPTION                         = new ViewTypeOption(QueryViewType.SUM);

    public static ReportConfigOptionType CUSTOM_OPTION                      = new GroupingOption();
    public static ReportConfigOptionType LINK_OPTION                        = new RequiredGroupingConfigOption();
    public static ReportConfigOptionType TIME_PERIOD_OPTION                 = new TimePeriodOption();
    /**
     * Its option key is read at call time by TimePeriodOption as the target of its dependent
     * toggle.
     */
    public static ReportConfigOptionType TIME_PERIOD_INCLUDE_CURRENT_OPTION = new CheckboxConfigOption("masterControlMetaTimePeriodIncludeCurrent", CommonI18nKeys.blankKey, new OptionValueEntry("includeCurrentTimePeriod", CommonI18nKeys.blankKey), true);

    public static ReportConfigOptionType SHOW_DATA_OPTION                   = new CheckboxConfigOption("showData", new I18nKey("com.syverix.dataplane.configoption.showData.label"),
                                                                                    Arrays.asList(new OptionValueEntry("hideZeroValues", new I18nKey("com.syverix.dataplane.configoption.showData.hideZeroValues.label"))), Collections.<String> emptyList());
    public static ReportConfigOptionType CHART_OPTION                       = new TimePeriodConfigOption();
    public static ReportConfigOptionType CHART_DATA_OPTION                  = new DateFromOption();
    public static ReportConfigOptionType CHART_LAYOUT_OPTION                = new DateToOption();
    public static ReportConfigOptionType CHART_AXIS_OPTION                  = new DateBasisOption();
    // The grouping, required grouping and date basis options under the names the report definitions use for them.
    public static ReportConfigOptionType REPORTER_REPORT_KEY                = CUSTOM_OPTION;
    /**
     * Each alias refers to the same object as its source, so both names yield the same option key
     * and behaviour.
     */
    public static ReportConfigOptionType TEAM_REPORT_KEY                    = LINK_OPTION;
    public static ReportConfigOptionType CREATED_REPORT_KEY                 = CHART_AXIS_OPTION;
    public static ReportConfigOptionType HISTORICAL_GROUPING_OPTION         = new HistoricalGroupingOption();
    public static ReportConfigOptionType OPTIONAL_DATA_VIEWS_OPTION         = new OptionalDataViewsOption();
    public static ReportConfigOptionType SCRIPT_OPTION                      = new ScriptOption();
    public static ReportConfigOptionType SCRIPT_LIST_OPTION                 = new CalculatedValuesListConfigOption();

    public static ReportConfigOptionType CHART_TYPE_OPTION = new DataViewFormatOption(new I18nKey("com.syverix.dataplane.configoption.chartType"), "reportChart");

    public static ReportConfigOptionType VALUES_TYPE_OPTION = new ValuesTypeConfigOption(new I18nKey("com.syverix.dataplane.configoption.valuesType"));
    /**
     * The 20 is formatted into the empty prompt text when the option is created.
     */
    public static ReportConfigOptionType MAX_CATEGORIES_OPTION = new IntegerOption("maxCategories", 
                                                                                   new I18nKey("com.syverix.dataplane.configoption.maxCategories"),
                                                                                   new I18nKey("com.syverix.dataplane.configoption.maxCategories.emptyPrompt"),
                                                                                   new Serializable[]{20});

    public static ReportConfigOptionType FROM_STATUS_OPTION = new StatusConfigOption("fromStatus", new I18nKey("com.syverix.dataplane.configoption.status.from"), null, new StatusFilter[] { OPEN_STATUS }, false, null, false);
    public static ReportConfigOptionType TO_STATUS_OPTION = new StatusConfigOption("toStatus", new I18nKey("com.syverix.dataplane.configoption.status.to"), null, new StatusFilter[] { RESOLVED_STATUS }, false, null, false);

    public static ReportConfigOptionType INCLUDE_STATUS_OPTION = new ReportConfigOptionStatusFilterSpec(
                    "includeStatus", 
                    new I18nKey("com.syverix.dataplane.configoption.statusfilter"), 
                    new I18nKey("com.syverix.dataplane.configoption.select.emptyPrompt"),
                    false, 
                    new I18nKey("com.syverix.dataplane.pleaseSpecifyAStatus")
    );

    public static ReportConfigOptionType DESCRIPTIONS_OPTION = new CheckboxConfigOption("includeDescriptions", new I18nKey("com.syverix.dataplane.configoption.descriptions.label"),
                                                                    Arrays.asList(new OptionValueEntry("userDescription", new I18nKey("com.syverix.dataplane.configoption.descriptions.includeUser")),
                                                                            new OptionValueEntry("autoDescription", new I18nKey("com.syverix.dataplane.configoption.descriptions.includeAuto"))),
                                                                    Arrays.asList("userDescription", "autoDescription"));

    public static ReportConfigOptionType SHOW_IN_CHART_OPTION = new CheckboxConfigOption("showInChart", new I18nKey("com.syverix.dataplane.configoption.displayDataLabels.label"),
                                                                    Arrays.asList(new OptionValueEntry("displayDataValues", new I18nKey("com.syverix.dataplane.configoption.displayDataLabels.value"))),
                                                                    new ArrayList<String>());

    /**
     * Each option that passes one of these lists as its final constructor argument gets the same
     * list object. A change made through one option is seen by all of them.
     */
    protected static final List<String> EMPTY_LIST = new ArrayList<String>();
    protected static final List<String> CONFIG_ONLY = new ArrayList<String>(Arrays.asList("config"));
    protected static final List<String> CONFIG_AND_VIEW = new ArrayList<String>(Arrays.asList("config", "view"));

    /**
     * A Boolean set once at construction. StaticLineOption passes true and the other subclasses
     * shown pass false.
     */
    private Boolean staticControl;

    public ReportConfigOptionType(Boolean staticControl)
    {
        this.staticControl = staticControl;
    }

    public Boolean isStaticControl()
    {
        return staticControl;
    }

    /**
     * All report options have an option key.
     */
    public abstract String getOptionKey();

    /**
     * Creates the ReportConfigOption for the given context.
     * 
     * @param ctx The context to use when constructing the report config option
     * @return The report config option, or null if there is none
     */
    public abstract ReportConfigOption createOption(ReportConfigContext ctx);

    /**
     * The base offers no values. Subclasses that list choices override this, as
     * HistoricalGroupingOption and TimePeriodOption do.
     */
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext ctx)
    {
        return new ArrayList<ReportConfigOptionValue>();
    }

    /**
     * Works on a copy, so the caller's list is unchanged. Any value whose value string equals one
     * of the keys is dropped. For example, values a, b, c with keys [b] give a, c. A null entry in
     * keyValues throws NullPointerException.
     */
    protected static List<ReportConfigOptionValue> removeValues(
            List<ReportConfigOptionValue> oldValues,
            List<String> keyValues)
    {
        // Remove the keys specified from the given list of ReportConfigOptionValues.
        final List<ReportConfigOptionValue> result = new ArrayList<ReportConfigOptionValue>(oldValues);
        for (Iterator<ReportConfigOptionValue> iter = result.iterator(); iter.hasNext(); )
        {
            final ReportConfigOptionValue value = iter.next();
            for (String key : keyValues)
            {
                if (key.equals(value.getValue()))
                {
                    // The break stops the inner loop once this element is removed, so iter.remove
                    // is never called twice for one element, which would throw
                    // IllegalStateException.
                    iter.remove();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the default values for the report option: the default of the given values, if there are any.
     */
    protected List<String> getDefaultValues(
            final List<ReportConfigOptionValue> values,
            final ReportConfigContext ctx)
    {
        // A null or empty list gives an empty default list. Otherwise the list holds exactly one
        // key, the one GroupedOptionValues picks from the values.
        final List<String> defaultValue = new ArrayList<String>();
        if (values != null && !values.isEmpty())
        {
            defaultValue.add(GroupedOptionValues.getDefaultValue(values).getKey());
        }
        return defaultValue;
    }

    /**
     * Passing true makes addDependentParams write every dependent parameter. applyAllDefaults
     * passes false, which fills only missing ones unless a subclass overrides it.
     */
    protected void applyDefaults(Map<String,Object> params)
    {
        addDependentParams(params,true);
    }

    protected void applyAllDefaults(Map<String,Object> params)
    {
        addDependentParams(params,false);
    }

    /**
     * Does nothing in the base. TimePeriodOption overrides it, treating the flag as "overwrite
     * existing entries".
     */
    protected void addDependentParams(Map<String,Object> params, boolean createDefaults)
    {
    }

    /**
     * Fills in the missing dependent parameters of this option.
     */
    public void validateOptions(final ReportConfigOption thisOption,
                                List<ReportConfigOption> otherOptions)
            throws DeferredSpecValidateException
    {
        // When the option has no extra parameters, nothing is filled in. otherOptions is not
        // consulted by this base version.
        final Map<String,Object> extraParams = thisOption.getExtraParameters();
        if (extraParams != null)
        {
            applyAllDefaults(extraParams);
        }
    }

    /**
     * Maps a view type to its group key and header label. Any other type, including null, throws
     * IllegalArgumentException, so every type reaching the helpers below must be one of these six.
     */
    protected static GroupedOptionValues groupKeyFor(ViewType type)
    {
        if (type == ViewType.CURRENT)
        {
            return new GroupedOptionValues("groupKey.currentGroupings", new I18nKey("com.syverix.dataplane.configoption.currentGroupings"));
        }
        else if (type == ViewType.HISTORICAL)
        {
            return new GroupedOptionValues("groupKey.historicalGroupings", new I18nKey("com.syverix.dataplane.configoption.historicalGroupings"));
        }
        else if (type == ViewType.WORKLOG)
        {
            return new GroupedOptionValues("groupKey.worklogGroupings", new I18nKey("com.syverix.dataplane.configoption.worklogGroupings"));
        }
        else if (type == ViewType.CALCULATED)
        {
            return new GroupedOptionValues("groupKey.calculatedValues", new I18nKey("com.syverix.dataplane.configoption.calculatedValues"));
        }
        else if (type == ViewType.LINK_VALUES)
        {
            return new GroupedOptionValues("groupKey.linkGroupings", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.linkGroupings"));
        }
        else if (type == ViewType.DEST_VALUES)
        {
            return new GroupedOptionValues("groupingGroupKey.currentLinkToGroupings", new I18nKey("com.syverix.dataplane.builtin.reports.ProjectLinksReport.destIssueGroupings"));
        }
        throw new IllegalArgumentException("Unknown view/grouping type: " + type);
    }

    /**
     * Sorts the caller's list in place. A new group starts whenever an element's type differs from
     * the previous element's. For example, types CURRENT, CURRENT, HISTORICAL give two groups. A
     * group is added before any values are known, so it can stay empty.
     */
    protected static List<ReportConfigOptionValue> buildGroupingValues(
            final List<QueryGrouping> views,
            final ReportConfigContext ctx)
    {
        // Sort the group-by keys.
        Collections.sort(views, new GroupingComparator(ctx, ctx.getReportConfig().getViewOrder()));

        // Set up a set of groups.
        final List<GroupedOptionValues> groups = new ArrayList<GroupedOptionValues>();

        // Go through the grouping keys and add them to groups.
        ViewType currentType = null;
        GroupedOptionValues currentGroup = null;
        for (QueryGrouping grouping : views)
        {
            if (currentType != grouping.getType())
            {
                currentGroup = groupKeyFor(grouping.getType());
                groups.add(currentGroup);
                currentType = grouping.getType();
            }
            // Required groupings and groupings with no columns get no value, though their type
            // still opens a group.
            if (!grouping.getRequired())
            {
                if (grouping.getColumns().length > 0)
                {
                    currentGroup.add(new ReportConfigOptionValue(grouping.getKey(), grouping.getDisplayText(ctx)));
                }
            }
        }

        // Return the resulting group list.
        return GroupedOptionValues.buildValues(groups, ctx);
    }

    /**
     * Same walk as buildGroupingValues, but sorted with ViewComparator. A view is skipped only
     * when it is required-hidden, or when it is neither primary nor has any columns. A primary
     * view with zero columns is still offered.
     */
    protected static List<ReportConfigOptionValue> buildViewValues(
            final List<QueryView> views,
            final ReportConfigContext ctx)
    {
        // Sort the group-by keys.
        Collections.sort(views, new ViewComparator(ctx.getI18nResolver(), ctx.getReportConfig().getViewOrder()));

        // Set up a set of groups.
        final List<GroupedOptionValues> groups = new ArrayList<GroupedOptionValues>();

        // Go through the grouping keys and add them to groups.
        ViewType currentType = null;
        GroupedOptionValues currentGroup = null;
        for (QueryView view : views)
        {
            if (currentType != view.getType())
            {
                currentGroup = groupKeyFor(view.getType());
                groups.add(currentGroup);
                currentType = view.getType();
            }
            if (!view.isRequiredHidden())
            {
                if (view.isPrimary() || view.getColumns().length > 0)
                {
                    currentGroup.add(new ReportConfigOptionValue(view.getKey(), view.getDisplayText(ctx)));
                }
            }
        }

        // Return the resulting group list.
        return GroupedOptionValues.buildValues(groups, ctx);
    }

    /**
     * The base performs no server-side validation and returns null. JqlOption overrides this.
     */
    public ReportConfigOptionValue validateServerSideOption(
            ReportConfigContext context,
            ReportConfigOption option,
            String value)
    {
        return null;
    }

    /**
     * Plain set membership. The base ignores context, which overrides may use.
     */
    public boolean containsValue(
            final ReportConfigContext context,
            final String testValue,
            final Set<String> containedValues)
    {
        return containedValues.contains(testValue);
    }
}
