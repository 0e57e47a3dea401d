/*
 * Captures this package's log output at or above a threshold level and mails it in batches to a
 * set of notification addresses. enableLogging attaches a LogMonitorAppender to the package's
 * log4j category and schedules a repeating job, passing this manager in the job data. addLogEntry
 * appends lines to a shared buffer, and sendLogEntriesIfNeeded drains that buffer into one email
 * per address. Changing the interval or threshold while logging is enabled recreates both the
 * appender and the job. disableLogging and shutdown remove them and flush what remains.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.LogMonitorAppender;
import com.syverix.dataplane.LogMonitorJob;
import com.syverix.dataplane.Shutdownable;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogMonitorManager implements Shutdownable {
    private static final Logger log = LoggerFactory.getLogger(LogMonitorManager.class);

    /**
     * Makes enableLogging and disableLogging add or remove the appender and job only once per
     * toggle.
     */
    private Boolean loggingEnabled = false;
    
    public static final String LOG_MONITOR_MANAGER_KEY = "logMonitorManager";
    private static final String DATAPLANE_APPENDER_NAME = "dataplaneAppender";
    private static final String DATAPLANE_LOG_MAILER_JOB_NAME = "dataplaneDebugLogMailer";
    /**
     * Buffer size at which addLogEntry sends and empties the buffer itself.
     */
    private static final int MAX_LOG_ENTRIES_BEFORE_BUFFER_PURGE = 10000;
    
    private Set<String> notificationEmails = new HashSet<String>();
    private PluginScheduler pluginScheduler;
    /**
     * Zero until setNotificationInterval is called; enableLogging turns it into the job's repeat
     * interval in milliseconds.
     */
    private int notificationIntervalInMinutes;
    private Level notificationThreshold;
    private final List<String> capturedLogEntries;

    public LogMonitorManager(@ComponentImport PluginScheduler pluginScheduler) {
        this.pluginScheduler = pluginScheduler;
        this.notificationThreshold = Level.WARN;
        this.capturedLogEntries = new LinkedList<String>();
    }
    
    public void addNotificationEmail(String notificationEmail) {
        notificationEmails.add(notificationEmail);
    }
    
    public void removeNotificationEmail(String notificationEmail) {
        notificationEmails.remove(notificationEmail);
    }
    
    public void clearNotificationEmails() {
        notificationEmails.clear();
    }
    
    public void setNotificationInterval(int notificationIntervalInMinutes) {
        // A new interval only takes effect by tearing down and recreating the job; passing false
        // keeps the buffer, although disableLogging still mails its entries first.
        if (this.notificationIntervalInMinutes != notificationIntervalInMinutes) {
            this.notificationIntervalInMinutes = notificationIntervalInMinutes;
            if (loggingEnabled) {
                disableLogging(false);
                enableLogging();
            }
        }
    }
    
    public void setNotificationThreshold(Level notificationThreshold) {
        // Compared by reference, so only a different Level instance triggers the restart that
        // gives the appender its new threshold.
        if (this.notificationThreshold != notificationThreshold) {
            this.notificationThreshold = notificationThreshold;
            if (loggingEnabled) {
                disableLogging(false);
                enableLogging();
            }
        }
    }
    
    public void enableLogging() {
        // Returning here when logging is already enabled avoids adding a second appender with the
        // same name.
        if (loggingEnabled) return;

        Category cat = getDefaultCategory();
        if (cat != null) {
            PatternLayout layout = new PatternLayout("%d %t %p %X{jira.username} %X{jira.request.id} %X{jira.request.assession.id} %X{jira.request.ipaddr} %X{jira.request.url} [%c{4}] %m%n");
            LogMonitorAppender appender = new LogMonitorAppender(this, layout);
            appender.setName(DATAPLANE_APPENDER_NAME);
            // Only events at or above the threshold, WARN by default, pass this appender.
            appender.setThreshold(notificationThreshold);
            appender.clearFilters();
            
            cat.addAppender(appender);    
            log.debug("Adding LogMonitorAppender");

            Map<String,Object> jobDataMap = new HashMap<String, Object>();
            jobDataMap.put(LOG_MONITOR_MANAGER_KEY, this);
            
            try {
                // The first run is now, then one run every interval: for example, 15 minutes gives
                // 60 * 1000 * 15 = 900000 ms between runs.
                pluginScheduler.scheduleJob(
                        DATAPLANE_LOG_MAILER_JOB_NAME,
                        LogMonitorJob.class,
                        jobDataMap,
                        new Date(),
                        60L * 1000L * this.notificationIntervalInMinutes);
            }
            catch (Throwable t) {
                // A scheduling failure is only logged; the appender stays attached and logging
                // still counts as enabled.
                log.error("Could not enable Dataplane log mailer job", t);
            }
            
            loggingEnabled = true;
        }
    }
    
    public void disableLogging(Boolean clearLog)
    {
        if (loggingEnabled)
        {
            Category cat = getDefaultCategory();
            if (cat != null)
            {
                log.debug("Removing LogMonitorAppender");
                cat.removeAppender(DATAPLANE_APPENDER_NAME);
            }
            else
            {
                log.debug("Did not remove LogMonitorAppender because no default category found");
            }
            
            try {
                // If unscheduling throws, the flush is skipped; any exception from either step is
                // ignored and the flag is cleared anyway.
                pluginScheduler.unscheduleJob(DATAPLANE_LOG_MAILER_JOB_NAME);
                sendLogEntriesIfNeeded();
            }
            catch (Exception e) {}
            
            loggingEnabled = false;
        }
        
        // Runs whether or not logging was enabled; since the flush already empties the buffer,
        // this mainly drops entries added afterwards or left when the flush was skipped.
        if (clearLog)
        {
            synchronized(capturedLogEntries)
            {
                capturedLogEntries.clear();                
            }
        }
    }
    
    public void shutdown()
    {
        log.debug("Shutting down LogMonitorManager");
        disableLogging(true);
    }
    
    public Set<String> getNotificationEmails()
    {
        // Returns the live set, so callers see and can change the same recipients.
        return notificationEmails;
    }
    
    public void addLogEntry(String logEntry)
    {
        synchronized(capturedLogEntries)
        {
            capturedLogEntries.add(logEntry);
            // At 10000 entries the send runs inside this synchronized block, taking the same
            // reentrant lock again in getAndClearCapturedLogEntries, so other threads adding
            // entries wait until mailing finishes.
            if (capturedLogEntries.size() >= MAX_LOG_ENTRIES_BEFORE_BUFFER_PURGE)
            {
                sendLogEntriesIfNeeded();
            }
        }
    }
    
    private Category getDefaultCategory()
    {
        // The appender is attached to this category, so log4j additivity feeds it from loggers
        // beneath this package name.
        return LogManager.getLogger("com.syverix.dataplane");
    }
    
    private List<String> getAndClearCapturedLogEntries()
    {
        ArrayList<String> out;
        // Copying and clearing under one lock means no entry added concurrently is lost or sent
        // twice.
        synchronized(capturedLogEntries)
        {
            out = new ArrayList<String>(capturedLogEntries);
            capturedLogEntries.clear();
        }
        return out;
    }
    
    
    public void sendLogEntriesIfNeeded()
    {
        Set<String> notificationEmails = getNotificationEmails();
        // The buffer is emptied before the checks below, so with no recipients or no mail server
        // the entries are discarded.
        List<String> logEntries = getAndClearCapturedLogEntries();
        
        if (notificationEmails.size() == 0 || logEntries.size() == 0) return;
        
        StringBuilder out = new StringBuilder();
        for (String logEntry : logEntries)
        {
            out.append(logEntry);
        }
        
        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (mailServer == null)
        {
            log.error("Could not send Dataplane notification email because no mail server was configured");
            return;
        }
        
        // One message goes to each address; a failure for one address is logged and the rest are
        // still sent.
        for (String email : notificationEmails)
        {
            try
            {
                Email e = new Email(email);
                e.setFrom(mailServer.getDefaultFrom());
                e.setSubject("Dataplane log messages for " +
                        ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
                e.setBody(out.toString());
                mailServer.send(e);
            }
            catch (Exception e)
            {
                log.error("Got exception sending Dataplane log email", e);
            }
        }
    }
}
