// Stand-in for the host's API (Jira): OFBiz entity delegator.
package org.ofbiz.core.entity;

public interface DelegatorInterface {
    String getGroupHelperName(String groupName);
}
