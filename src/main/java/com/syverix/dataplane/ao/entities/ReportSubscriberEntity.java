/*
 * Links one subscriber name to a schedule. The getReportSchedule reference is stored in column
 * REPORT_SCHEDULE_ID, which the preload list names.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("REPORT_SUBSCRIBER")
@Preload({"SUBSCRIBER", "REPORT_SCHEDULE_ID"})
public interface ReportSubscriberEntity extends Entity {
    String getSubscriber();
    void setSubscriber(String subscriber);

    ReportScheduleEntity getReportSchedule();
    void setReportSchedule(ReportScheduleEntity reportScheduleID);
}
