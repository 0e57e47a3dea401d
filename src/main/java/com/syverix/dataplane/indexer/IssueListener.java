/*
 * Turns issue events published by the platform into HistoryEvent records and hands each one to the
 * history event processor manager. Spring builds the bean with both collaborators, then
 * afterPropertiesSet registers it with the event publisher so its @EventListener methods start
 * receiving events, and destroy unregisters it. Created and deleted events carry only the issue
 * id. Every other issue event type is treated as an update and also carries the changelog id and
 * creation time when they can be read.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.HistoryEvent;
import com.atlassian.crowd.event.migration.XMLRestoreFinishedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;

import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class IssueListener implements DisposableBean, InitializingBean
{
    private static final Logger log = LoggerFactory.getLogger(IssueListener.class);
    private EventPublisher eventPublisher;
    private HistoryEventProcessorManager historyEventProcessorManager;

    public IssueListener(@ComponentImport EventPublisher eventPublisher, HistoryEventProcessorManager historyEventProcessorManager)
    {
        this.eventPublisher = eventPublisher;
        this.historyEventProcessorManager = historyEventProcessorManager;
    }

    @Override
    public void afterPropertiesSet()
    {
        // Registration happens after construction, so no event can arrive before both fields are
        // set.
        eventPublisher.register(this);
    }

    @Override
    public void destroy()
    {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onXMLRestoreEvent(XMLRestoreFinishedEvent restoredEvent)
    {
        // Intentionally empty; issues are picked up one by one through onIssueEvent.
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent)
    {
        Long eventTypeId = issueEvent.getEventTypeId();
        Issue modIssue = issueEvent.getIssue();
        if (eventTypeId.equals(EventType.ISSUE_CREATED_ID))
            historyEventProcessorManager.putEvent(new HistoryEvent(HistoryEventType.EVENT_ISSUE_CREATED, modIssue.getId()));
        else if (eventTypeId.equals(EventType.ISSUE_DELETED_ID))
            historyEventProcessorManager.putEvent(new HistoryEvent(HistoryEventType.EVENT_ISSUE_DELETED, modIssue.getId()));
        else
        {
            // Any type other than created or deleted, such as an assignment or comment event, ends
            // up here and is queued as an update.
            GenericValue changeLog = issueEvent.getChangeLog();
            // Both stay null when the changelog is absent or its fields have unexpected types, and
            // the update is still queued with those nulls.
            Long changelogId = null;
            Timestamp typedCreated = null;

            if (changeLog != null)
            {
                Object changeLogId = changeLog.get("id");
                // The instanceof check leaves changelogId null instead of throwing when the id is
                // missing or is not a Long.
                if (changeLogId instanceof Long)
                    changelogId = (Long) changeLogId;
                Object created = changeLog.get("created");
                // A missing or wrongly typed created value is only logged, and the event is still
                // queued below with a null timestamp.
                if (created == null)
                    log.warn("Issue " + modIssue.getKey() + "(" + modIssue.getId() + ") with event type " + eventTypeId + " and changelog id " + changelogId + " and had a null changelog created date");
                else if (! (created instanceof Timestamp))
                    log.warn("Issue " + modIssue.getKey() + "(" + modIssue.getId() + ") with event type " + eventTypeId + " and changelog id " + changelogId + " had invalid changelog created type of " + created.getClass());
                else
                    typedCreated = (Timestamp) created;
            }
            historyEventProcessorManager.putEvent(new HistoryEvent(HistoryEventType.EVENT_ISSUE_UPDATED, modIssue.getId(), changelogId, typedCreated));
        }
    }
}
