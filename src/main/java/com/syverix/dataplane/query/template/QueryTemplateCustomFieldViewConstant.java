/*
 * Closed set of six integer-coded constants, 0 to 5, for the custom field view options of a query
 * template, built on PseudoEnum's value-and-name pair. The private constructor keeps the set
 * fixed, so these instances are the only ones created in code. readResolve, the Java serialization
 * hook, swaps any deserialized copy for the shared constant with the same value, so comparisons by
 * identity keep working after a round trip.
 */
package com.syverix.dataplane.query.template;

import com.syverix.dataplane.util.PseudoEnum;

import java.io.InvalidObjectException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QueryTemplateCustomFieldViewConstant extends PseudoEnum {
    /**
     * The number given to each constant is the key readResolve switches on; numbers must stay
     * unique and each needs its own case below.
     */
    public static final QueryTemplateCustomFieldViewConstant FLAT_HISTORICAL_VIEW_OPTIONS = new QueryTemplateCustomFieldViewConstant(0,
            "FLAT_HISTORICAL_VIEW_OPTIONS");
    public static final QueryTemplateCustomFieldViewConstant FLOAT_VIEW_OPTIONS = new QueryTemplateCustomFieldViewConstant(1,
            "FLOAT_VIEW_OPTIONS");
    public static final QueryTemplateCustomFieldViewConstant ADDITIONAL_HISTORICAL_SUM_FLOAT_VIEWS = new QueryTemplateCustomFieldViewConstant(2,
            "ADDITIONAL_HISTORICAL_SUM_FLOAT_VIEWS");
    public static final QueryTemplateCustomFieldViewConstant ADDITIONAL_HISTORICAL_FLOAT_VIEWS = new QueryTemplateCustomFieldViewConstant(3,
            "ADDITIONAL_HISTORICAL_FLOAT_VIEWS");
    public static final QueryTemplateCustomFieldViewConstant CURRENT_ISSUE_FIELDS = new QueryTemplateCustomFieldViewConstant(4,
            "CURRENT_ISSUE_FIELDS");
    public static final QueryTemplateCustomFieldViewConstant FLAT_TRANSITION_VIEW_OPTIONS = new QueryTemplateCustomFieldViewConstant(5,
            "FLAT_TRANSITION_VIEW_OPTIONS");

    private QueryTemplateCustomFieldViewConstant(int value, String name)
    {
        super(value, name);
    }

    /**
     * The switch covers exactly 0 to 5; any other serialized value, such as 6, fails with
     * InvalidObjectException instead of yielding a stray instance.
     */
    @Override
    public Object readResolve() throws InvalidObjectException {
        switch (this.getValue()) {
            case 0:
                return FLAT_HISTORICAL_VIEW_OPTIONS;
            case 1:
                return FLOAT_VIEW_OPTIONS;
            case 2:
                return ADDITIONAL_HISTORICAL_SUM_FLOAT_VIEWS;
            case 3:
                return ADDITIONAL_HISTORICAL_FLOAT_VIEWS;
            case 4:
                return CURRENT_ISSUE_FIELDS;
            case 5:
                return FLAT_TRANSITION_VIEW_OPTIONS;
            default:
                throw new InvalidObjectException("Unexpected serialized value: " + this.getValue());
        }
    }
}
