package com.syverix.dataplane.util;

import com.syverix.dataplane.TempFileCleanupJob;
import com.syverix.dataplane.TempFileEntry;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.report.BackgroundReportGeneratorManager;
import com.atlassian.jira.util.PathTraversalException;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tracks temp files per type for age-based purging, and per-session LazyFileDeleters so a
 * session's files can be removed once the session is unbound. Every file sits directly in
 * java.io.tmpdir.
 */
@Component
public class TempFileManager
{
   private static final Logger logger = LoggerFactory
            .getLogger(TempFileManager.class);

   private PluginScheduler pluginScheduler;

   /**
    * Filled for every TempFileType in the constructor and never replaced, so get(type) never
    * returns null for a non-null type. The sets are concurrent so entries can be added while a
    * purge iterates.
    */
   private Map<TempFileType, Set<TempFileEntry>> tempFilesByType;
   private final Set<LazyFileDeleter> lazyFileDeleters;
   /**
    * Sessions that were handed a deleter. Shutdown strips the deleter attribute from each, and
    * purgeLazyFileDeleters drops any that are no longer valid.
    */
   private final Map<String, HttpSession> sessionsById;

   /*
    * Stores an inverse mapping from a disused session ID to its LFD, since the old
    * session may no longer be available.
    */
   private final Map<String, LazyFileDeleter> deletersBySessionId;

   private String tempDirectoryPath;

   private BackgroundReportGeneratorManager backgroundReportGeneratorManager;
   private ConfigManager configManager;

   public TempFileManager(@ComponentImport PluginScheduler pluginScheduler,
            BackgroundReportGeneratorManager backgroundReportGeneratorManager,
            ConfigManager configManager)
   {
      this.pluginScheduler = Objects.requireNonNull(pluginScheduler);
      this.backgroundReportGeneratorManager =
               Objects.requireNonNull(backgroundReportGeneratorManager);
      this.lazyFileDeleters = new HashSet<LazyFileDeleter>();
      this.deletersBySessionId = new HashMap<>();
      this.configManager = Objects.requireNonNull(configManager);

      tempFilesByType = new HashMap<TempFileType, Set<TempFileEntry>>();

      for (TempFileType type : TempFileType.values())
      {
         tempFilesByType.put(type, new ConcurrentSkipListSet<TempFileEntry>());
      }

      sessionsById = new HashMap<String, HttpSession>();
      tempDirectoryPath = System.getProperty("java.io.tmpdir");

      /*
       * Sanity-check the temp dir. This should never occur unless our environment is
       * broken.
       */
      AppUtil.verifyArgument(tempDirectoryPath != null, "java.io.tmpdir is null");

      return;
   }

   /**
    * Runs the cleanup job now and then every 1000 * 60 * 5 ms, which is 5 minutes. The job name
    * must match the one unscheduled in shutdown.
    */
   public void startup()
   {
      logger.debug("Scheduling the temporary file cleanup job");

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("tempFileManager", this);
      params.put("backgroundReportGeneratorManager", backgroundReportGeneratorManager);
      params.put("configManager", configManager);

      Calendar now = new GregorianCalendar();

      String jobName = "com.syverix.dataplane.tempFileCleanupJob";
      pluginScheduler.scheduleJob(jobName, TempFileCleanupJob.class, params, now.getTime(),
               1000 * 60 * 5);
   }

   public File getTempDirectory()
   {
      return new File(tempDirectoryPath);
   }

   public void verifyFileInTemporaryDirectory(String fileName) throws IOException
   {
      // Throws when fileName resolves outside the temp directory.
      PathUtils.ensurePathInSecureDir(tempDirectoryPath, fileName);

      return;
   }

   /**
    * Creates the temp directory if it is missing. A failed mkdirs raises IOException.
    */
   private File ensureTempDirectory() throws IOException
   {
      File destDir = getTempDirectory();

      if (!destDir.exists())
      {
         if (!destDir.mkdirs())
         {
            throw new IOException("couldn't create temp directory: " + destDir.getAbsolutePath());
         }
      }

      return destDir;
   }

   /**
    * A null argument throws when it is unboxed inside the try below. That exception is swallowed,
    * and the job stays scheduled.
    */
   public void shutdown(Boolean isPluginFrameworkShuttingDown)
   {
      logger.debug("Shutting down TempFileManager");

      /*
       * Unschedule the job, ignoring any runtime exception thrown by the scheduler.
       */
      try
      {
         /*
          * Skip unscheduling the job if Jira is going down.
          */
         if (isPluginFrameworkShuttingDown == false)
         {
            logger.debug("Unscheduling temp file manager job");
            pluginScheduler.unscheduleJob("com.syverix.dataplane.tempFileCleanupJob");
         }
         else
         {
            logger.debug("Skipped unscheduling temp file manager job because Jira is shutting down");
         }
      }
      catch (RuntimeException e)
      {
      }

      /* Delete all session attributes. */
      synchronized (sessionsById)
      {
         for (Map.Entry<String, HttpSession> kvp : sessionsById.entrySet())
         {
            try
            {
               kvp.getValue().removeAttribute("com.syverix.dataplane.deleter");
            }
            catch (IllegalStateException e)
            {
               /* Thrown if the session is no longer valid. */
               logger.debug("Session {} was already unbound, so skipping the removal of session attributes",
                        kvp.getValue().getId());
            }
         }
      }

      // Max age 0 means no age threshold, so every tracked file of every type is deleted.
      purgeAllTemporaryFiles();

      return;
   }

   /**
    * Only the file name is recorded, and purges rebuild the path from tempDirectoryPath. The file
    * must therefore sit directly in the temp directory, and type must not be null.
    */
   public void registerTempFileForDeletion(HttpSession session,
            boolean isExternalGadgetSession,
            TempFileType type,
            File file)
   {
      String fileName = file.getName();

      tempFilesByType.get(type).add(new TempFileEntry(fileName, new Date()));

      /*
       * Only queue the file with the session's lazy file deleter when there is a session
       * and it is not an external gadget session.
       */
      if (session != null && !isExternalGadgetSession)
      {
         // The file also stays in its type set, so either the session's deleter or the timed purge
         // may delete it first.
         LazyFileDeleter deleter = lazyFileDeleterFor(session);
         deleter.queueForDeletion(fileName);
      }

      return;
   }

   /**
    * Creates a temporary file and registers it for deletion.
    * 
    * @param session
    *           A valid session, or <code>null</code>.
    * @param isExternalGadgetSession
    *           If <code>true</code>, this file will not be deleted as part of normal session cleanup.
    * @param type
    *           The chosen temporary file type.
    * @param filenamePrefix
    *           The filename prefix of the temp file.
    * @param filenameSuffix
    *           The file suffix for the temp file.
    * @return The temporary file that was created, or <code>null</code> if it could not be created.
    */
   public File createAndRegisterTempFileForDeletion(HttpSession session,
            boolean isExternalGadgetSession,
            TempFileType type, String filenamePrefix, String filenameSuffix)
   {
      try
      {
         File tmpFile = createTempFileUsingPrefixAndSuffix(filenamePrefix, filenameSuffix);
         registerTempFileForDeletion(session, isExternalGadgetSession, type, tmpFile);

         return tmpFile;
      }
      catch (IOException e)
      {
         return null;
      }
   }

   /**
    * maxAgeInMinutes 0 visits every entry. For 180, the threshold is now minus 180 * 60 * 1000 =
    * 10,800,000 ms.
    */
   public void purgeTemporaryFiles(TempFileType type, long maxAgeInMinutes)
   {
      /* Fetch and iterate over the temp files of this type. */
      Date thresholdDate = null;

      Set<TempFileEntry> tempFiles = tempFilesByType.get(type);
      Iterator<TempFileEntry> it = tempFiles.iterator();

      if (logger.isDebugEnabled())
      {
         logger.debug("Purging all " + type.toString() + " files older than " + maxAgeInMinutes
                  + " minutes (queue size="
                  + tempFiles.size() + ")");
      }

      if (maxAgeInMinutes != 0)
      {
         thresholdDate = new Date(new Date().getTime() - maxAgeInMinutes * 60 * 1000);
      }

      // The early break assumes the set iterates entries oldest first.
      while (it.hasNext())
      {
         TempFileEntry tempFile = it.next();

         if (thresholdDate != null)
         {
            /* If this file is newer, then the next one will be, too. */
            if (tempFile.getCreationDate().after(thresholdDate))
            {
               break;
            }
         }

         /*
          * Temp file entries hold names relative to the temp directory.
          */
         File victimFile = new File(tempDirectoryPath, tempFile.getFileName());

         // An entry that fails the directory check or throws IOException stays queued and is
         // retried on the next purge.
         try
         {
            /* Is this file in the temp directory? */
            verifyFileInTemporaryDirectory(victimFile.getPath());

            boolean wasDeleted = victimFile.delete();

            if (wasDeleted)
            {
               logger.debug("Removed temp file " + victimFile.getName());
            }

            /*
             * Remove the file from the queue whether it's deleted or not. If it
             * can't be deleted, there's nothing we can do.
             */
            it.remove();
         }
         catch (PathTraversalException e)
         {
            /* This shouldn't occur, but, just in case, we'll log it. */
            logger.error("Could not remove file because it was not in temp dir: " + victimFile);
         }
         catch (IOException e)
         {
            logger.error("Could not remove temporary file " + victimFile, e);
         }
      }
   }

   /**
    * Deleters whose session is unbound delete their files and are dropped. Their session ID
    * mappings and any invalidated sessions are removed afterwards. The three locks are taken one
    * at a time and never nested here.
    */
   public void purgeLazyFileDeleters()
   {
      Set<LazyFileDeleter> deletedDeleters = new HashSet<LazyFileDeleter>();

      synchronized (lazyFileDeleters)
      {
         Iterator<LazyFileDeleter> it = lazyFileDeleters.iterator();

         while (it.hasNext())
         {
            LazyFileDeleter deleter = it.next();

            if (deleter.isBound() == false)
            {
               deleter.purgeFiles();
               deletedDeleters.add(deleter);
               it.remove();
            }
         }
      }

      /*
       * Clear out the map from session ID to LFD for deleters we just dumped
       */
      synchronized (deletersBySessionId)
      {
         // The map is copied and then replaced, so it is not modified while its entry set is
         // iterated.
         Map<String, LazyFileDeleter> cloneMap = new HashMap<>(deletersBySessionId);

         for (Map.Entry<String, LazyFileDeleter> entry : deletersBySessionId.entrySet())
         {
            if (deletedDeleters.contains(entry.getValue()))
            {
               cloneMap.remove(entry.getKey());
            }
         }

         deletersBySessionId.clear();
         deletersBySessionId.putAll(cloneMap);
      }

      /*
       * Drop sessions that are no longer valid from the session map.
       */
      synchronized (sessionsById)
      {
         Iterator<Map.Entry<String, HttpSession>> sessionIt = sessionsById.entrySet().iterator();

         while (sessionIt.hasNext())
         {
            try
            {
               // Only a probe: it throws IllegalStateException on an invalidated session, which is
               // how dead sessions are detected.
               sessionIt.next().getValue().getLastAccessedTime();
            }
            catch (IllegalStateException e)
            {
               /* Thrown if the session is no longer valid. */
               sessionIt.remove();
            }
         }
      }
   }

   /*
    * Purges *all* temporary files.
    */
   public void purgeAllTemporaryFiles()
   {
      TempFileType[] tempFileTypes = TempFileType.values();

      for (TempFileType type : tempFileTypes)
      {
         purgeTemporaryFiles(type, 0);
      }
   }

   /**
    * Creates the session's deleter before any file is registered.
    */
   public void registerLazyFileDeleterForSession(HttpSession session)
   {
      if (null != session)
      {
         logger.debug("Proactively registering a LFD for session {}", session.getId());
         lazyFileDeleterFor(session);
      }

      return;
   }

   /*
    * Finds or creates the LazyFileDeleter for a session. If the session ID is mapped to a
    * deleter that was last bound to another session, that session is used instead, so the
    * deleter is shared between both.
    */
   private synchronized LazyFileDeleter lazyFileDeleterFor(HttpSession session)
   {
      if (session == null)
      {
         return null;
      }

      /*
       * Look up a deleter mapped to this session ID from an earlier, unbound session.
       */
      LazyFileDeleter deleter = deletersBySessionId.get(session.getId());
      HttpSession bestSession = session;

      if (deleter != null)
      {
         HttpSession lastBound;

         if ((lastBound = deleter.getLastBoundSession()) != null)
         {
            logger.debug("Found existing LFD {} bound to {}", deleter.getUuid(), lastBound.getId());
         }
         else
         {
            logger.debug("Found existing LFD {} bound to (ns=null)", deleter.getUuid());
         }

         // When the stored deleter was last bound to a session with another ID, that session is
         // used instead, so both IDs share one deleter.
         if (lastBound != null && !lastBound.getId().equals(bestSession.getId()))
         {
            bestSession = deleter.getLastBoundSession();

            logger.debug("Using session map to move from session {} to {}",
                     session.getId(),
                     bestSession.getId());
         }
      }

      synchronized (sessionsById)
      {
         // Recorded so shutdown can remove the deleter attribute and purges can check validity.
         sessionsById.put(bestSession.getId(), bestSession);
      }

      /*
       * Reuse a deleter already stored in the session, if any.
       */
      try
      {
         Object attribute = bestSession.getAttribute("com.syverix.dataplane.deleter");

         if (attribute != null && attribute instanceof LazyFileDeleter)
         {
            return (LazyFileDeleter) attribute;
         }
      }
      catch (Exception e)
      {
         /*
          * Ignore errors fetching the session attribute.
          */
         logger.debug("Previously-ignored error trying to fetch session attribute", e);
      }

      /* No usable deleter in the session. Create a new LFD. */
      LazyFileDeleter deleter2 = new LazyFileDeleter(tempDirectoryPath);

      // If binding fails, the new deleter is still returned but no session holds it. Its files
      // remain covered by the age-based purge of their type.
      try
      {
         bestSession.setAttribute("com.syverix.dataplane.deleter", deleter2);
      }
      catch (IllegalStateException e)
      {
         /*
          * The session may have been invalidated in the meantime.
          */
         logger.warn("Could not bind temporary file deleter to session " + bestSession.getId()
                  + " (original ID "
                  + session.getId() + "): " + e.getMessage());
      }

      return deleter2;
   }

   /**
    * Makes the deleter eligible for purgeLazyFileDeleters, which deletes its files once it is no
    * longer bound.
    */
   public void registerLazyDeleterForDeletion(LazyFileDeleter deleter,
            String invalidatedSessionOrNull)
   {
      synchronized (lazyFileDeleters)
      {
         lazyFileDeleters.add(deleter);
      }

      /*
       * Map the ID of the session the deleter was unbound from to this deleter, so it can
       * still be found after that session is gone.
       */
      if (invalidatedSessionOrNull != null)
      {
         synchronized (deletersBySessionId)
         {
            // lazyFileDeleterFor looks up this ID to reach the deleter and its last bound session.
            deletersBySessionId.put(invalidatedSessionOrNull, deleter);

            logger.debug("Mapping old session {} to LFD {}",
                     invalidatedSessionOrNull,
                     deleter.getUuid());
         }
      }

      return;
   }

   /**
    * Stops purgeLazyFileDeleters from purging this deleter. Any session ID mapping to it is left
    * in place.
    */
   public void unregisterLazyDeleterForDeletion(LazyFileDeleter deleter)
   {
      synchronized (lazyFileDeleters)
      {
         lazyFileDeleters.remove(deleter);
      }

      return;
   }

   /**
    * Creates a temporary file using File#createTempFile() with the provided prefix
    * and suffix.
    * 
    * @param filenamePrefix
    *           The filename prefix of the temp file, or <code>null</code> to use a
    *           default prefix.
    * @param filenameSuffix
    *           The file suffix.
    * @return The created temp file.
    * @throws IOException
    *            If there was a failure creating an empty temporary file.
    */
   public File createTempFileUsingPrefixAndSuffix(String filenamePrefix, String filenameSuffix)
            throws IOException
   {
      // A non-empty prefix shorter than three characters makes File.createTempFile throw
      // IllegalArgumentException.
      AppUtil.verifyArgument(filenameSuffix != null && !filenameSuffix.isEmpty(),
               "filenameSuffix is null or empty");

      /* Use a default prefix if none is given. */
      if (filenamePrefix == null || filenamePrefix.isEmpty())
      {
         filenamePrefix = "arsenale-dataplane-";
      }

      File destDir = ensureTempDirectory();
      File tmpFile = File.createTempFile(filenamePrefix, filenameSuffix, destDir);

      if (null == tmpFile)
      {
         throw new IOException("couldn't create temp file in: " + destDir.getAbsolutePath());
      }

      return tmpFile;
   }

   public File createTempFileUsingSuffix(String filenameSuffix) throws IOException
   {
      return createTempFileUsingPrefixAndSuffix(null, filenameSuffix);
   }

   /**
    * Creates a temporary file using exactly the filename provided.
    * 
    * @param fileName
    *           The filename to use. It should be just a simple filename.
    * @return The temp file.
    */
   @SneakyThrows
   public File createTempFileUsingFilename(String fileName)
   {
      // SneakyThrows lets IOException escape without being declared.
      AppUtil.verifyArgument(fileName != null && !fileName.isEmpty(), "fileName is null or empty");

      ensureTempDirectory();

      File tempFile = getFileObjectForFilename(fileName);

      // An existing file is returned as is, without truncation.
      if (!tempFile.exists())
      {
         if (!tempFile.createNewFile())
         {
            throw new IOException("couldn't create temp file: " + tempFile.getAbsolutePath());
         }
      }

      return tempFile;
   }

   public File getFileObjectForFilename(String fileName)
   {
      // Only joins the path. Nothing is created or checked here.
      return new File(tempDirectoryPath, fileName);
   }
}
