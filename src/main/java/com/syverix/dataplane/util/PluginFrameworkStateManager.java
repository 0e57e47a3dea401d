/*
 * Records whether shutdown has begun by listening for the platform's shutdown events on the event
 * publisher. Spring calls afterPropertiesSet to register this bean as a listener and preDestroy to
 * unregister it. A component manager shutdown event sets the flag that
 * isPluginFrameworkShuttingDown returns.
 */
package com.syverix.dataplane.util;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ComponentManagerShutdownEvent;
import com.atlassian.plugin.event.events.PluginFrameworkShutdownEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PluginFrameworkStateManager implements DisposableBean, InitializingBean
{
    private static final Logger logger = LoggerFactory.getLogger(PluginFrameworkStateManager.class);
    
    private EventPublisher eventPublisher;
    /**
     * Volatile so a write made while handling an event is seen by readers on other threads;
     * nothing resets it to false.
     */
    private volatile boolean shuttingDown;
    
    public PluginFrameworkStateManager(@ComponentImport EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
        shuttingDown = false;
    }
    
    public void afterPropertiesSet()
    {
        logger.debug("Enabling event listener");
        eventPublisher.register(this);
    }
    
    @PreDestroy
    public void preDestroy()
    {
        logger.debug("Disabling event listener");
        eventPublisher.unregister(this);
    }
    
    public void destroy()
    {
    }
    
    @EventListener
    public void onPluginFrameworkShutdownEvent(PluginFrameworkShutdownEvent event)
    {
        // Only logged; this event does not set the flag.
        logger.debug("Got plugin framework shutdown finished event");
    }
    
    @EventListener
    public void onComponentManagerShutdownEvent(ComponentManagerShutdownEvent event)
    {
        logger.debug("Got component manager beginning shutdown event");
        shuttingDown = true;
    }
    
    public boolean isPluginFrameworkShuttingDown()
    {
        return shuttingDown;
    }
}
