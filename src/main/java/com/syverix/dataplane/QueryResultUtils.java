package com.syverix.dataplane;

/**
 * Name under which customizer scripts are allowed static helpers on query results
 * (a {@code ScriptAccessRules.REPORT_TYPES} entry, imported into scripts by its
 * simple name). The tree calls no member of it, so it holds none.
 */
public final class QueryResultUtils {
}
