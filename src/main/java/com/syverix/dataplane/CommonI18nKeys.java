/*
 * Holds shared I18nKey constants for labels that reports reuse. These cover the time-period names,
 * the date-id and issue-id columns, and the project, category, filter and board headings. The
 * fields are static and final, so every caller gets the same key objects and the references cannot
 * be reassigned.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

public class CommonI18nKeys {
  public static final I18nKey blankKey = new I18nKey("");
  public static final I18nKey yearKey = new I18nKey("com.syverix.dataplane.common.year");
  public static final I18nKey quarterKey = new I18nKey("com.syverix.dataplane.common.quarter");
  public static final I18nKey monthKey = new I18nKey("com.syverix.dataplane.common.month");
  public static final I18nKey weekKey = new I18nKey("com.syverix.dataplane.common.week");
  public static final I18nKey dayKey = new I18nKey("com.syverix.dataplane.common.day");
  public static final I18nKey dateIdKey = new I18nKey("com.syverix.dataplane.common.dateid");
  public static final I18nKey issueIdKey = new I18nKey("com.syverix.dataplane.builtin.reports.column.IssueID");
  public static final I18nKey projectsKey = new I18nKey("com.syverix.dataplane.common.projects");
  public static final I18nKey categoriesKey = new I18nKey("com.syverix.dataplane.common.categories");
  public static final I18nKey filtersKey = new I18nKey("com.syverix.dataplane.common.filters");
  public static final I18nKey boardsKey = new I18nKey("com.syverix.dataplane.common.boards");
}
