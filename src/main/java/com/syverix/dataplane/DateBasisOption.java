/*
 * Offers the date a historical report is based on, as a single or multi choice over date-typed
 * groupings. Choices come from the historical join among the context's views, the filter context's
 * date-basis groupings and custom fields, and are then turned into option values. The default is
 * the grouping.dateCreated key, and an empty choice list yields no option.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DateBasisOption extends AbstractCalculatedValueConfigOption {
    public DateBasisOption() {
        this(false);
    }

    public DateBasisOption(Boolean multiSelect) {
        super(multiSelect, Collections.singletonList(ReportConfigOptionValueType.DATE));
    }

    @Override
    public String getOptionKey() {
        return "masterControlHistoricalDateBasis";
    }

    /**
     * Only the first view whose join is an UnconfiguredHistoricalJoin contributes, and its
     * groupings array is wrapped as a list. With no such view an empty list is returned, so the
     * later addAll calls still work.
     */
    private List<QueryGrouping> getDateGroupings(ReportConfigContext context) {
        for (QueryView view : context.getViews()) {
            if (view.getJoin() instanceof UnconfiguredHistoricalJoin) {
                return Arrays.asList(((UnconfiguredHistoricalJoin) view.getJoin()).getGroupings());
            }
        }

        return new ArrayList<>();
    }

    @Override
    protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
        List groupings = new ArrayList<>();

        // The additional date-basis groupings are registered as required on the report config
        // before the filter context's list is read.
        context.getReportConfig().requireGrouping(QueryTemplateCustomFieldGroupingConstant.ADDITIONAL_DATE_BASIS_GROUPINGS);

        groupings.addAll(getDateGroupings(context));
        groupings.addAll(GroupingEntry.extractGroupings(context.getFilterContext().getDateBasisGroupings()));
        groupings.addAll(buildCustomFieldGroupings(context));

        return buildGroupingValues(groupings, context);
    }

    @Override
    protected List<String> getDefaultValues(List<ReportConfigOptionValue> options, ReportConfigContext context) {
        return ReportValueFormatter.singletonList("grouping.dateCreated");
    }

    @Override
    public ReportConfigOption createOption(ReportConfigContext context) {
        List<ReportConfigOptionValue> values = buildValues(context);
        if (values.isEmpty()) {
            return null;
        }

        // CONFIG_ONLY is passed only when there is more than one choice; with a single choice
        // EMPTY_LIST is passed instead.
        return new ReportConfigOption(context.getReportConfig(), getOptionKey(), values, getValueTypes(), getDefaultValues(values, context),
                8, new I18nKey("com.syverix.dataplane.configoption.datebasis"),
                null, "AdvancedDropdownOptionView", values.size() > 1 ? CONFIG_ONLY : EMPTY_LIST);
    }
}
