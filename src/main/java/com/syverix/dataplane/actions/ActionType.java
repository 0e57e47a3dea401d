/*
 * Access level passed to checkAccess: USER means permitted-group membership, ADMIN means
 * administer permission.
 */
package com.syverix.dataplane.actions;

public enum ActionType { USER, ADMIN }
