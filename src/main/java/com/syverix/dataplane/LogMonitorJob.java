/*
 * Scheduled job that fetches the log monitor manager from its job data and asks it to send log
 * entries if needed. Any exception is logged and swallowed, so the scheduler sees a normal return.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.LogMonitorManager;
import com.atlassian.sal.api.scheduling.PluginJob;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMonitorJob implements PluginJob
{
   private static final Logger log = LoggerFactory.getLogger(LogMonitorManager.class);


   public void execute(Map<String, Object> jobDataMap)
   {
      // A missing map entry throws NullPointerException and a wrong type throws
      // ClassCastException; the catch below absorbs both.
      try
      {
         LogMonitorManager logMonitorManager = (LogMonitorManager)jobDataMap.get("logMonitorManager");
         logMonitorManager.sendLogEntriesIfNeeded();
      }

      catch (Exception e)
      { log.error("Caught exception running log monitor mailer", e); }
   }
}
