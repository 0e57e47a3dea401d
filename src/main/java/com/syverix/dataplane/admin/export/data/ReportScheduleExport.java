/*
 * Serializable snapshot of one report schedule, built from a ReportScheduleEntity: owner, report
 * id, timing strings, three dates and the subscriber list. Subscribers are wrapped in
 * SubscribersList so that XStream writes them as repeated subscriber elements. An import attribute
 * (doImport) starts null and can be read through getDoImport. setOwner allows the owner to be
 * replaced after construction.
 */
package com.syverix.dataplane.admin.export.data;

import com.syverix.dataplane.ao.entities.ReportScheduleEntity;
import com.syverix.dataplane.ao.entities.ReportSubscriberEntity;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("schedule")
public class ReportScheduleExport {

    /**
     * XStreamImplicit drops the wrapping list element, so each entry appears directly as a
     * subscriber element.
     */
    public static class SubscribersList {

        @XStreamImplicit(itemFieldName = "subscriber")
        public List<String> subscribers;

        public SubscribersList(List<String> subscribers) {
            this.subscribers = subscribers;
        }

        public List<String> getSubscribers() {
            return subscribers;
        }
    }

    private String owner;
    private String reportId;
    private String frequency;
    private String time;
    private String days;
    private Date createdDate;
    private Date modifiedDate;
    private Date nextScheduledDate;
    private SubscribersList subscribers;

    @XStreamAsAttribute
    @XStreamAlias("import")
    private Boolean doImport;

    /**
     * Reads each subscriber entity's getSubscriber value in array order; an empty array gives an
     * empty list.
     */
    private static List<String> createSubscribersList(ReportSubscriberEntity[] subs) {
        List<String> ret = new ArrayList<String>();
        for (ReportSubscriberEntity sub : subs) {
            ret.add(sub.getSubscriber());
        }
        return ret;
    }
    
    public ReportScheduleExport(ReportScheduleEntity schedule) {
    	this(schedule.getOwner(),
    			schedule.getReportId(),
    			schedule.getFrequency(),
    			schedule.getTime(),
    			schedule.getDays(),
    			schedule.getCreatedDate(),
    			schedule.getModifiedDate(),
    			schedule.getNextScheduledDate(),
                createSubscribersList(schedule.getSubscribers()));
    }

    public ReportScheduleExport(String owner, String reportId, String frequency, String time, String days,
                                Date createdDate, Date modifiedDate, Date nextScheduledDate, List<String> subscribers) {
        this.owner = owner;
        this.reportId = reportId;
        this.frequency = frequency;
        this.time = time;
        this.days = days;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.nextScheduledDate = nextScheduledDate;
        this.subscribers = new SubscribersList(subscribers);
        
        // Starts null; no method in this class sets it.
        this.doImport = null;
    }

    public String getOwner() {
        return owner;
    }
    public void setOwner(String owner) {
        this.owner = owner;
    }
    public String getReportId() {
        return reportId;
    }
    public String getFrequency() {
        return frequency;
    }
    public String getTime() {
        return time;
    }
    public String getDays() {
        return days;
    }
    public Date getCreatedDate() {
        return createdDate;
    }
    public Date getModifiedDate() {
        return modifiedDate;
    }
    public Date getNextScheduledDate() {
        return nextScheduledDate;
    }
    /**
     * Returns the wrapped list itself, not a copy.
     */
    public List<String> getSubscribers() {
        return subscribers.getSubscribers();
    }
    public Boolean getDoImport() {
        return doImport;
    }
}
