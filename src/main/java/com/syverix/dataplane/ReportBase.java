/*
 * Empty abstract base type with no members to inherit.
 */
package com.syverix.dataplane;

public abstract class ReportBase {
}
