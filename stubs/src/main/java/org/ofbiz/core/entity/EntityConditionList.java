// Stand-in for the host's API (Jira): OFBiz conditions joined by an operator (AND/OR).
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only holds the conditions and their operator; OFBiz's own class also turns them into SQL where
 * text.
 */
public class EntityConditionList extends EntityCondition {
    private final List<EntityCondition> conditions;
    private final EntityOperator operator;

    public EntityConditionList(List<? extends EntityCondition> conditions, EntityOperator operator) {
        this.conditions = new ArrayList<EntityCondition>(conditions);
        this.operator = operator;
    }

    public List<EntityCondition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public EntityOperator getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sb.append(' ').append(operator).append(' ');
            }
            sb.append(conditions.get(i));
        }
        return sb.append(')').toString();
    }
}
