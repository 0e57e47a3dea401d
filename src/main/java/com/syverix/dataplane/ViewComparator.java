/*
 * Orders query views first by where their type appears in the type order given to the constructor,
 * and for equal types by display text resolved through the I18n resolver. compare is the raw
 * Comparator entry point and casts both arguments to QueryView.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryView;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ViewComparator implements Comparator {
    private I18nResolver resolver;
    private List<ViewType> viewTypeOrder;

    public ViewComparator(I18nResolver resolver, ViewType... viewTypeVar) {
        viewTypeOrder = Arrays.asList(viewTypeVar);
        this.resolver = resolver;
    }

    public int compareViews(QueryView class1, QueryView class2) {
        ViewType type1 = class1.getType();
        ViewType type2 = class2.getType();

        // Types are looked up in the order list only when they differ, so two views of the same
        // unlisted type still compare by text.
        if (type1 != type2) {
            int compare1 = viewTypeOrder.indexOf(type1);
            int compare2 = viewTypeOrder.indexOf(type2);

            // With order (A, B), an A view against a B view gives 0 - 1 = -1, so A sorts first; a
            // type missing from the list throws instead.
            if (compare1 == -1)
                throw new IllegalArgumentException("View type of " + type1
                        + " must be listed in the report configuration");
            else if (compare2 == -1)
                throw new IllegalArgumentException("View type of " + type2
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
        // Arguments that are not QueryView make the casts throw ClassCastException.
        return compareViews((QueryView) o1, (QueryView) o2);
    }
}
