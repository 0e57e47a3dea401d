/*
 * Closed set of four integer-coded constants, 0 to 3, for how a query template groups custom
 * fields, built on PseudoEnum's value-and-name pair. The private constructor keeps the set fixed,
 * and readResolve maps each deserialized value back to its shared instance, so identity
 * comparisons still hold after Java serialization.
 */
package com.syverix.dataplane.query.template;

import com.syverix.dataplane.util.PseudoEnum;

import java.io.InvalidObjectException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QueryTemplateCustomFieldGroupingConstant extends PseudoEnum {
    /**
     * The number passed here is what readResolve switches on, so any new constant needs a unique
     * number and a matching case.
     */
    public static final QueryTemplateCustomFieldGroupingConstant ADDITIONAL_DATE_BASIS_GROUPINGS = new QueryTemplateCustomFieldGroupingConstant(
            0, "ADDITIONAL_DATE_BASIS_GROUPINGS");
    public static final QueryTemplateCustomFieldGroupingConstant CURRENT = new QueryTemplateCustomFieldGroupingConstant(
            1, "CURRENT");
    public static final QueryTemplateCustomFieldGroupingConstant HISTORICAL = new QueryTemplateCustomFieldGroupingConstant(
            2, "HISTORICAL");
    public static final QueryTemplateCustomFieldGroupingConstant WORKLOG_ATTRIBUTE = new QueryTemplateCustomFieldGroupingConstant(
            3, "WORKLOG_ATTRIBUTE");

    private QueryTemplateCustomFieldGroupingConstant(int value, String name)
    {
        super(value, name);
    }

    /**
     * A value with no case, such as 4, is rejected with InvalidObjectException rather than
     * producing a new instance.
     */
    @Override
    public Object readResolve() throws InvalidObjectException {
        switch (this.getValue()) {
            case 0:
                return ADDITIONAL_DATE_BASIS_GROUPINGS;
            case 1:
                return CURRENT;
            case 2:
                return HISTORICAL;
            case 3:
                return WORKLOG_ATTRIBUTE;
            default:
                throw new InvalidObjectException("Unexpected serialized value: " + this.getValue());
        }
    }
}
