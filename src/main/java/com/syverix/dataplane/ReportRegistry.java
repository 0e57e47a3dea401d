/*
 * Keeps the fixed list of report configurations available to the rest of the program. Each report
 * is instantiated once when the class loads, in the order written. getReports hands out that same
 * list rather than a copy.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportRegistry
{
   private static final Logger log = LoggerFactory.getLogger(ReportRegistry.class);


   /**
    * Wrapped in an ArrayList so entries can be added or removed later; Arrays.asList alone is
    * fixed-size. Because the field is public and mutable, any change is visible to every reader of
    * getReports.
    */
   public final static List<ReportConfigs> reports = new ArrayList<ReportConfigs>(Arrays.asList(new ReportConfigs[] {
      new IssuesTableReport(),
      new IssuesCreatedByDateReport(),
      new TimeToNextStatusReport(),
      new TimeFromStatusToStatusReport(),
      new StatSumByDateReport(),
      new CurrentIssueValuesReport(),
      new HistoricalSnapshotReport(),
      new HistoricalFlowReport(),
      new ProjectLinksReport(),
      new CurrentStatSumReport(),
      new IssuesWorkLogReport(),

      new IssueAffectsVersionsReport(),
      new IssueAssigneesReportDef(),
      new IssueComponentsReportDef(),
      new IssueFixVersionsReportDef(),
      new IssuePrioritiesReportDef(),
      new IssueReportersReportDef(),
      new IssueResolutionsReportDef(),
      new IssueSecurityLevelsReportDef(),
      new IssueStatusesReportDef(),
      new ResolutionTimeReportDefinition(),
      new ClosureTimeReportDefinition(),
      new IssueReportersByDateReport(),
      new WorkLoggedByDateReport(),
      new ProjectWorkLoggedByDateReport(),
      new UserWorkLoggedByDateReport(),

      new AbstractDateRangeReport(),
      new FlatCurrentReport(),
      new AbstractDataplaneReport(),
      new FlatHistoricalReport(),
      new IssuesResolvedByDateReport(),
      new IssueValuesSnapshotsSumByDateReport(),
      new PivotTableReport(),
      new IssuesEnteringStatusByDateReport(),
      new TimeInStatusReport()
   }));


   /**
    * Returns the live list itself, so changes made through the returned collection alter the
    * registry.
    */
   public static Collection<ReportConfigs> getReports() { return reports; }
}
