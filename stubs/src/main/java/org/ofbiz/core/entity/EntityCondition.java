// Stand-in for the host's API (Jira): base of OFBiz query conditions.
package org.ofbiz.core.entity;

public abstract class EntityCondition {
}
