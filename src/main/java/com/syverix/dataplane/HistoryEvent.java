/*
 * A history event is an immutable record of a type, an issue id, an optional changelog id and
 * creation timestamp, and the time it occurred. The shorter constructors fill missing fields with
 * null, issue 0 and the current time. Every instance gets its own random eventId, so two events
 * built from identical arguments are still distinguishable. A PRODUCT_SHUTDOWN event serves as the
 * shutdown marker, built by shutdownEvent and detected by isProductShutdown.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.HistoryEventType;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

/*
 * Simple wrapper for history events; carries additional information about an event.
 */

@SuppressWarnings("unused")
public class HistoryEvent extends ReportBase {

    private String eventId;
    private HistoryEventType type;
    private Long issueId;
    private Long changelogId;
    private Timestamp created;
    private Date occurredAt;

    public HistoryEvent( HistoryEventType type, Long issueId, Long changelogId, Timestamp created ) {
        this(type, issueId, changelogId, created, new Date() );
    }

    /**
     * All other constructors end here, which is the only place eventId is assigned.
     */
    public HistoryEvent( HistoryEventType type, Long issueId, Long changelogId, Timestamp created, Date date ) {
        this.type = type;
        this.issueId = issueId;
        this.changelogId = changelogId;
        this.created = created;
        this.occurredAt = date;
        this.eventId = UUID.randomUUID().toString();
    }

    public HistoryEvent( HistoryEventType type, Long issueId ) {
        this(type, issueId, null, null);
    }

    /**
     * Type-only events, such as the shutdown event, use issue id 0 rather than null.
     */
    public HistoryEvent( HistoryEventType type ) {
        this(type, 0L, null, null);
    }

    public static HistoryEvent shutdownEvent() {
        return new HistoryEvent(HistoryEventType.PRODUCT_SHUTDOWN);
    }

    public boolean isProductShutdown() {
        return type == HistoryEventType.PRODUCT_SHUTDOWN;
    }

    public String getEventId() {
        return eventId;
    }

    public HistoryEventType getType() {
        return type;
    }

    public Long getIssueId() {
        return issueId;
    }

    public Long getChangelogId() {
        return changelogId;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Date getOccurredAt() {
        return occurredAt;
    }

    @Override
    public String toString() {
        return type + "(eventId=" + eventId + ", issue=" + issueId + ", changelog=" + changelogId + ", created=" + created + ")";
    }

}
