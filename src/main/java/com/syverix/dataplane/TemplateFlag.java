/*
 * Defines the fixed template flags as PseudoEnum constants, each with an int value and a name.
 * readResolve maps a flag back to its shared constant by value, so identity checks such as the ==
 * comparison in QueryTemplate.hasFlag keep working.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.PseudoEnum;

import java.io.InvalidObjectException;

/**
 * Template flags are used as metadata for the query template.
 */
public class TemplateFlag extends PseudoEnum {
    public static final TemplateFlag PERFORMS_JQL_TRANSFORMATION = new TemplateFlag(0, "PERFORMS_JQL_TRANSFORMATION");
    public static final TemplateFlag HAS_BUILTIN_DRILLDOWN_SUPPORT = new TemplateFlag(1, "HAS_BUILTIN_DRILLDOWN_SUPPORT");

    private TemplateFlag(int value, String name) {
        super(value, name);
    }

    @Override
    public Object readResolve() throws InvalidObjectException {
        // Value 1, for example, resolves to HAS_BUILTIN_DRILLDOWN_SUPPORT; an unknown value fails
        // with InvalidObjectException.
        switch(getValue()) {
            case 0:
                return PERFORMS_JQL_TRANSFORMATION;
            case 1:
                return HAS_BUILTIN_DRILLDOWN_SUPPORT;
            default:
                throw new InvalidObjectException("Unexpected serialized value: " + getValue());
        }
    }
}
