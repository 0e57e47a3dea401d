/*
 * Stores one schedule for running a report, with its subscribers held in a separate table that
 * points back to it. The report is referenced by an ID string, not a relation. Frequency, time and
 * days are free-form strings whose format is not checked here.
 */
package com.syverix.dataplane.ao.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("REPORT_SCHEDULE")
@Preload({"OWNER", "REPORT_ID", "NEXT_SCHEDULED_DATE"})
public interface ReportScheduleEntity extends Entity {
    @NotNull
    String getOwner();
    @NotNull
    void setOwner(String owner);

    // Filled from ReportSubscriberEntity rows whose getReportSchedule reference points at this
    // schedule.
    @OneToMany(reverse = "getReportSchedule")
    ReportSubscriberEntity[] getSubscribers();

    @NotNull
    String getReportId();
    @NotNull
    void setReportId(String reportId);

    @NotNull
    String getFrequency();
    @NotNull
    void setFrequency(String frequency);

    @NotNull
    String getTime();
    @NotNull
    void setTime(String time);

    // Unlimited-length text and nullable, unlike the other schedule fields.
    @StringLength(value = StringLength.UNLIMITED)
    String getDays();
    @StringLength(value = StringLength.UNLIMITED)
    void setDays(String days);

    @NotNull
    Date getCreatedDate();
    @NotNull
    void setCreatedDate(Date date);

    @NotNull
    Date getModifiedDate();
    @NotNull
    void setModifiedDate(Date date);

    // Preloaded together with owner and report ID, so these three columns arrive in the initial
    // query when schedules are fetched.
    @NotNull
    Date getNextScheduledDate();
    @NotNull
    void setNextScheduledDate(Date date);
}
