/*
 * Orders query groupings first by where their type appears in the type order given to the
 * constructor, and for equal types by display text resolved through the TextProvider. compare is
 * the raw Comparator entry point and casts both arguments to QueryGrouping.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryGrouping;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GroupingComparator implements Comparator {
    private TextProvider resolver;
    private List<ViewType> groupTypeOrder;

    public GroupingComparator(TextProvider resolver, ViewType... groupTypeVar) {
        groupTypeOrder = Arrays.asList(groupTypeVar);
        this.resolver = resolver;
    }

    public int compareGroupings(QueryGrouping class1, QueryGrouping class2) {
        ViewType type1 = class1.getType();
        ViewType type2 = class2.getType();

        // Types are looked up in the order list only when they differ, so two groupings of the
        // same unlisted type still compare by text.
        if (type1 != type2) {
            int compare1 = groupTypeOrder.indexOf(type1);
            int compare2 = groupTypeOrder.indexOf(type2);

            // With order (A, B), an A grouping against a B grouping gives 0 - 1 = -1, so A sorts
            // first; a type missing from the list throws instead.
            if (compare1 == -1)
                throw new IllegalArgumentException("Grouping type of " + type1
                        + " must be listed in the report configuration");
            else if (compare2 == -1)
                throw new IllegalArgumentException("Grouping type of " + type2
                        + " must be listed in the report configuration");
            else
                return compare1 - compare2;
        }

        // Same type: order by the rendered display text
        return class1.getDisplayText(resolver).compareTo(
                class2.getDisplayText(resolver));
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Arguments that are not QueryGrouping make the casts throw ClassCastException.
        return compareGroupings((QueryGrouping) o1, (QueryGrouping) o2);
    }
}
