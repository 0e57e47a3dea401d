/*
 * Report metadata bound by JAXB for XML and REST transport. It extends BasicReportProperties with
 * sharing, favorite and scheduling details. Three convenience constructors fill in defaults and
 * delegate to the full constructor. That constructor passes the base fields to the superclass and
 * stores the extra ones here.
 */
package com.syverix.dataplane.report;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportProperties extends BasicReportProperties
        implements Comparable<ReportProperties>
{
    @XmlElement private ReportSharing sharing;
    @XmlElement private boolean isFavorite;
    @XmlElement private boolean isScheduled;
    /**
     * Text shown to users, paired with nextScheduledDateSortable, which holds the same moment as a
     * Date so lists can be ordered by time instead of by the formatted string.
     */
    @XmlElement private String nextScheduledDate;
    @XmlElement private Date nextScheduledDateSortable;
    @XmlElement private String scheduleDescription;
    /**
     * Count of schedules attached to the report; 0 when none, as in the template constructor
     * below.
     */
    @XmlElement private int totalSchedules;

    /**
     * No-argument constructor needed by JAXB to create instances while unmarshalling.
     */
    public ReportProperties()
    {
    }

    /**
     * Full constructor: the first sixteen parameters and the three access flags go to
     * BasicReportProperties, and the rest are stored here.
     */
    public ReportProperties(String id,
        String name,
        String summary,
        String description,
        String usage,
        String shortDescription,
        String ownerUsername,
        String ownerDisplayName,
        String createdDate,
        Date createdDateSortable,
        String modifiedDate,
        Date modifiedDateSortable,
        String thumbnailImageUri,
        String reportKey,
        String reportTemplateName,
        List<String> categories,
        ReportSharing sharing,
        boolean isFavorite,
        boolean isScheduled,
        String nextScheduledDate,
        Date nextScheduledDateSortable,
        String scheduleDescription,
        int totalSchedules,
        Boolean hasUpdateAccess,
        Boolean hasDeleteAccess,
        Boolean canChangeOwner)
    {
        super(id,
                name,
                summary,
                description,
                usage,
                shortDescription,
                ownerUsername,
                ownerDisplayName,
                createdDate,
                createdDateSortable,
                modifiedDate,
                modifiedDateSortable,
                thumbnailImageUri,
                reportKey,
                reportTemplateName,
                categories,
                hasUpdateAccess,
                hasDeleteAccess,
                canChangeOwner);
        this.sharing = sharing;
        this.isFavorite = isFavorite;
        this.isScheduled = isScheduled;
        this.nextScheduledDate = nextScheduledDate;
        this.nextScheduledDateSortable = nextScheduledDateSortable;
        this.scheduleDescription = scheduleDescription;
        this.totalSchedules = totalSchedules;
    }

    /**
     * Copies every base field from an existing BasicReportProperties, including its access flags,
     * and adds the sharing and schedule fields given.
     */
    public ReportProperties(BasicReportProperties properties,
        ReportSharing sharing,
        boolean isFavorite,
        boolean isScheduled,
        String nextScheduledDate,
        Date nextScheduledDateSortable,
        String scheduleDescription,
        int totalSchedules)
    {
        this(properties.getId(),
                properties.getName(),
                properties.getSummary(),
                properties.getDescription(),
                properties.getUsage(),
                properties.getShortDescription(),
                properties.getOwnerUsername(),
                properties.getOwnerDisplayName(),
                properties.getCreatedDate(),
                properties.getCreatedDateSortable(),
                properties.getModifiedDate(),
                properties.getModifiedDateSortable(),
                properties.getThumbnailImageUri(),
                properties.getReportKey(),
                properties.getReportTemplateName(),
                properties.getCategories(),
                sharing,
                isFavorite,
                isScheduled,
                nextScheduledDate,
                nextScheduledDateSortable,
                scheduleDescription,
                totalSchedules,
                properties.getHasUpdateAccess(),
                properties.getHasDeleteAccess(),
                properties.getCanChangeOwner());
    }   

    /**
     * Short form for list views: summary, description and usage are set to empty strings instead
     * of null, so code that reads them needs no null check.
     */
    public ReportProperties(String id,
        String name,
        String shortDescription,
        String ownerUsername,
        String ownerDisplayName,
        String createdDate,
        Date createdDateSortable,
        String modifiedDate,
        Date modifiedDateSortable,
        String thumbnailImageUri,
        String reportKey,
        String reportTemplateName,
        List<String> categories,
        ReportSharing sharing,
        boolean isFavorite,
        boolean isScheduled,
        String nextScheduledDate,
        Date nextScheduledDateSortable,
        String scheduleDescription,
        int totalSchedules,
        Boolean hasUpdateAccess,
        Boolean hasDeleteAccess,
        Boolean canChangeOwner)

    {
       this(id,
            name,
            "",
            "",
            "",
            shortDescription,
            ownerUsername,
            ownerDisplayName,
            createdDate,
            createdDateSortable,
            modifiedDate,
            modifiedDateSortable,
            thumbnailImageUri,
            reportKey,
            reportTemplateName,
            categories,
            sharing,
            isFavorite,
            isScheduled,
            nextScheduledDate,
            nextScheduledDateSortable,
            scheduleDescription,
            totalSchedules,
            hasUpdateAccess,
            hasDeleteAccess,
            canChangeOwner);       
    }

    /**
     * Template-style constructor for a report not yet saved. Id, owner names and formatted dates
     * are empty strings and the Date fields are null. Sharing starts as a new ReportSharing, the
     * favorite and scheduled flags are false, the schedule count is 0 and all three access flags
     * are false.
     */
    public ReportProperties(String name,
                            String summary,
                            String description,
                            String usage,
                            String shortDescription,
                            String thumbnailImageUri,
                            String reportKey,
                            String reportTemplateName,
                            List<String> categories)
    {
       this("",
            name,
            summary,
            description,
            usage,
            shortDescription,
            "",
            "",
            "",
            null,
            "",
            null,
            thumbnailImageUri,
            reportKey,
            reportTemplateName,
            categories,
            new ReportSharing(),
            false,
            false,
            "",
            null,
            "",
            0,
            false,
            false,
            false);
    }
    
    
    public ReportSharing getSharing() {
        return sharing;
    }

    public void setSharing(ReportSharing sharing) {
        this.sharing = sharing;
    }

    /**
     * Read-only here: isFavorite can be set only through a constructor.
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    /**
     * Setter named setIsScheduled to match the field, unlike the isScheduled getter.
     */
    public void setIsScheduled(boolean isScheduled) {
        this.isScheduled = isScheduled;
    }

    public String getNextScheduledDate() {
        return nextScheduledDate;
    }

    public void setNextScheduledDate(String nextScheduledDate) {
        this.nextScheduledDate = nextScheduledDate;
    }

    public Date getNextScheduledDateSortable() {
        return nextScheduledDateSortable;
    }
    
    public void setNextScheduledDateSortable(Date nextScheduledDateSortable) {
        this.nextScheduledDateSortable = nextScheduledDateSortable;
    }
    
    public String getScheduleDescription() {
        return scheduleDescription;
    }

    public void setScheduleDescription(String scheduleDescription) {
        this.scheduleDescription = scheduleDescription;
    }

    public int getTotalSchedules() {
        return totalSchedules;
    }

    public void setTotalSchedules(int totalSchedules) {
        this.totalSchedules = totalSchedules;
    }
}
