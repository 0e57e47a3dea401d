/*
 * Holds the summary fields of one report as a JAXB root element, with one annotated field per
 * value and plain getters and setters. Two shorter constructors chain into the nineteen-argument
 * one and fill what they do not take with empty strings, null dates or false access flags.
 * Ordering is by name only. compareTo against a ReportProperties is case-sensitive, while
 * compareToIgnoreCase and the shared comparator ignore case.
 */
package com.syverix.dataplane.report;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simpler class containing the basic information for a report.
 */
@XmlRootElement
public class BasicReportProperties implements Comparable<ReportProperties> {
    @XmlElement private String id;
    @XmlElement private String name;
    @XmlElement private String summary;
    @XmlElement private String description;
    @XmlElement private String usage;
    @XmlElement private String shortDescription;
    @XmlElement private String ownerUsername;
    @XmlElement private String ownerDisplayName;
    /**
     * Each date is kept twice, as text and as a Date. Nothing here derives one from the other, so
     * whoever sets one must set its pair as well.
     */
    @XmlElement private String createdDate;
    @XmlElement private Date createdDateSortable;
    @XmlElement private String modifiedDate;
    @XmlElement private Date modifiedDateSortable;
    @XmlElement private String thumbnailImageUri;
    @XmlElement private String reportKey;
    @XmlElement private String reportTemplateName;
    @XmlElement private List<String> categories;
    /**
     * The three access values are Boolean objects and may be null; only the nine-argument
     * constructor forces them to false.
     */
    @XmlElement private Boolean hasUpdateAccess;
    @XmlElement private Boolean hasDeleteAccess;
    @XmlElement private Boolean canChangeOwner;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling; every field
     * stays null.
     */
    public BasicReportProperties() {
    }

    public BasicReportProperties(String id,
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
                                 Boolean hasUpdateAccess,
                                 Boolean hasDeleteAccess,
                                 Boolean canChangeOwner) {
        // Fields are assigned as given, with no null checks. The categories list is stored by
        // reference, so later changes by the caller show through getCategories.
        this.id = id;
        this.name = name;
        this.summary = summary;
        this.description = description;
        this.usage = usage;
        this.shortDescription = shortDescription;
        this.ownerUsername = ownerUsername;
        this.ownerDisplayName = ownerDisplayName;
        this.thumbnailImageUri = thumbnailImageUri;
        this.reportKey = reportKey;
        this.reportTemplateName = reportTemplateName;
        this.createdDate = createdDate;
        this.createdDateSortable = createdDateSortable;
        this.modifiedDate = modifiedDate;
        this.modifiedDateSortable = modifiedDateSortable;
        this.categories = categories;
        this.hasUpdateAccess = hasUpdateAccess;
        this.hasDeleteAccess = hasDeleteAccess;
        this.canChangeOwner = canChangeOwner;
    }

    public BasicReportProperties(String id,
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
                                 Boolean hasUpdateAccess,
                                 Boolean hasDeleteAccess,
                                 Boolean canChangeOwner) {
        // For reports without long text, summary, description and usage become empty strings
        // rather than null, so callers reading them get "" for objects built this way.
        this(
                id,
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
                hasUpdateAccess,
                hasDeleteAccess,
                canChangeOwner
        );
    }

    public BasicReportProperties(String name,
                                 String summary,
                                 String description,
                                 String usage,
                                 String shortDescription,
                                 String thumbnailImageUri,
                                 String reportKey,
                                 String reportTemplateName,
                                 List<String> categories) {
        // For reports that have no owner or stored dates yet. The id, owner name, owner display
        // name and both date strings become empty, both sortable dates are null, and all three
        // access flags are false. Sorting such objects by createdDateSortable therefore meets null
        // values.
        this(
                "",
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
                false,
                false,
                false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getOwnerDisplayName() {
        return ownerDisplayName;
    }

    public void setOwnerDisplayName(String ownerDisplayName) {
        this.ownerDisplayName = ownerDisplayName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public Date getCreatedDateSortable() {
        return createdDateSortable;
    }

    public void setCreatedDateSortable(Date createdDateSortable) {
        this.createdDateSortable = createdDateSortable;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public Date getModifiedDateSortable() {
        return modifiedDateSortable;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setModifiedDateSortable(Date modifiedDateSortable) {
        this.modifiedDateSortable = modifiedDateSortable;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getThumbnailImageUri() {
        return thumbnailImageUri;
    }

    public void setThumbnailImageUri(String thumbnailImageUri) {
        this.thumbnailImageUri = thumbnailImageUri;
    }

    public String getReportKey() {
        return reportKey;
    }

    public void setReportKey(String reportKey) {
        this.reportKey = reportKey;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }

    public void setReportTemplateName(String reportTemplateName) {
        this.reportTemplateName = reportTemplateName;
    }

    public Boolean getHasUpdateAccess() {
        return hasUpdateAccess;
    }

    public void setHasUpdateAccess(Boolean hasUpdateAccess) {
        this.hasUpdateAccess = hasUpdateAccess;
    }

    public Boolean getHasDeleteAccess() {
        return hasDeleteAccess;
    }

    public void setHasDeleteAccess(Boolean hasDeleteAccess) {
        this.hasDeleteAccess = hasDeleteAccess;
    }

    /**
     * Categories and canChangeOwner have getters but no setters; the only assignments to them in
     * this class are in the full constructor.
     */
    public List<String> getCategories() {
        return categories;
    }

    public Boolean getCanChangeOwner() {
        return canChangeOwner;
    }

    /**
     * Compares names with String.compareTo, which is case-sensitive and throws
     * NullPointerException if this name is null. For example, "alpha" against "Beta" compares 'a'
     * (97) with 'B' (66) and returns 31, so "alpha" sorts after "Beta".
     */
    @Override
    public int compareTo(ReportProperties that) {
        return this.getName().compareTo(that.getName());
    }

    /**
     * Gives the same order but ignores case. "alpha" against "Beta" compares 'a' with 'b' and
     * returns -1, so "alpha" comes first.
     */
    public int compareToIgnoreCase(BasicReportProperties bpr) {
        return this.getName().compareToIgnoreCase(bpr.getName());
    }

    /**
     * Comparator ordering reports by name, ignoring case.
     */
    public static Comparator<BasicReportProperties> caseInsensitiveComparator
            = new Comparator() {

        // Typed helper so the raw compare below can delegate after casting.
        public int compareIgnoreCase(BasicReportProperties o1,
                                     BasicReportProperties o2) {
            return o1.compareToIgnoreCase(o2);
        }

        // The comparator is declared raw, so compare takes Objects and casts both, and passing
        // anything other than BasicReportProperties raises ClassCastException. Names that are
        // equal ignoring case give 0, and a stable sort leaves such entries in their input order.
        @Override
        public int compare(Object o1, Object o2) {
            return compareIgnoreCase((BasicReportProperties) o1, (BasicReportProperties) o2);
        }
    };
}
