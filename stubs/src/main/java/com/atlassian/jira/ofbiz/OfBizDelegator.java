// Stand-in for the host's API (Jira): the OFBiz entity delegator.
package com.atlassian.jira.ofbiz;

import java.util.Collection;
import java.util.List;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator {
    List<GenericValue> findByCondition(String entityName, EntityCondition entityCondition,
                                       Collection<String> fieldsToSelect, List<String> orderBy);
}
