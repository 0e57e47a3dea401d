/*
 * Clears cached calculated values for an issue whenever Jira publishes an issue event about it.
 * The listener registers itself with the event publisher once Spring has built the bean, and
 * unregisters when the bean is destroyed, so events arrive only between those two calls. Each
 * event that carries an issue hands that issue's id to the cache manager for invalidation.
 */
package com.syverix.dataplane.report.calculatedvalue;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class CalculatedValueCacheListener implements DisposableBean, InitializingBean
{
    private EventPublisher eventPublisher;
    
    private CalculatedValueCacheManager cacheManager;
    
    public CalculatedValueCacheListener(@ComponentImport EventPublisher eventPublisher, CalculatedValueCacheManager calculatedValueCacheManager)
    {
        this.eventPublisher = eventPublisher;
        this.cacheManager = calculatedValueCacheManager;
    }

    public void afterPropertiesSet()
    {
        eventPublisher.register(this);
    }

    public void destroy()
    {
        eventPublisher.unregister(this);
    }
    
    @EventListener
    public void onIssueEvent(IssueEvent issueEvent)
    {
        Issue issue = issueEvent.getIssue();
        // Events that carry no issue are ignored.
        if (issue != null) cacheManager.invalidateIssue(issue.getId());
    }
}
