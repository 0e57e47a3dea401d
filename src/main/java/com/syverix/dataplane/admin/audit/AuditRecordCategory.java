/*
 * Declares three fixed audit record categories: lifecycle, indexer and report.
 */
package com.syverix.dataplane.admin.audit;

public enum AuditRecordCategory
{
    LIFECYCLE,
    INDEXER,
    REPORT
}
