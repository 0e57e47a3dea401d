/*
 * Turns Jira status, priority and status category names into numeric sort keys. Each kind has an
 * application cache keyed by a language string. For a given language, a loader builds a map from
 * each name, plain or translated, to its sequence number, and the public map methods look single
 * names up in that map. The constructor creates the caches and clears them before any lookup. The
 * status category cache exists only when the app reports Jira 6.2 or later; without it, every
 * category lookup returns 0.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.AppCache;
import com.syverix.dataplane.ValueLoader;
import com.syverix.dataplane.StatusCategoryOrderCache;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SortOrderHelper
{
   private static final Logger logger =
            LoggerFactory.getLogger(SortOrderHelper.class);
   private static final String STATUS_CACHE_KEY = SortOrderHelper.class.getName()
            + ".statusNameToOrdinalCache";
   private static final String PRIORITY_CACHE_KEY = SortOrderHelper.class.getName()
            + ".priorityNameToOrdinalCache";
   private static final String STATUS_CATEGORY_CACHE_KEY = SortOrderHelper.class.getName()
            + ".statusCategoryNameToOrdinalCache";

   /**
    * Each cache maps a language key to a whole name-to-ordinal map, not to a single ordinal.
    */
   private AppCache<Map<String, Long>> statusCache;
   private AppCache<Map<String, Long>> priorityCache;

   private AppCache<Map<String, Long>> statusCategoryCache;

   /**
    * Builds the name-to-sequence map for one language key. The key "statusDefaultLanguage" uses
    * each status's plain name, and any other key is passed to getNameTranslation. If two statuses
    * share a name in that language, the later one overwrites the earlier.
    */
   static class StatusOrderCacheLoader implements ValueLoader
   {
      private StatusManager statusManager;

      public StatusOrderCacheLoader(StatusManager statusManager)
      {
         this.statusManager = statusManager;
      }

      @Nonnull
      @Override
      public Object load(String key)
      {
         logger.debug("Fetch status order cache for {}", key);

         Map<String, Long> map = new HashMap<String, Long>();

         /* Populate status ordinal mapping cache. */
         for (Status status : statusManager.getStatuses())
         {
            String statusName;

            if ("statusDefaultLanguage".equals(key))
            {
               statusName = status.getName();
            }
            else
            {
               statusName = status.getNameTranslation(key);
            }

            Long sequence = status.getSequence();

            map.put(statusName, sequence);
         }

         return map;
      }
   }

   /**
    * Works like the status loader, but uses "priorityDefaultLanguage" for plain names and negates
    * each sequence.
    */
   static class PriorityOrderCacheLoader implements ValueLoader
   {
      private PriorityManager priorityManager;

      private PriorityOrderCacheLoader(PriorityManager priorityManager)
      {
         this.priorityManager = priorityManager;
      }

      @Nonnull
      @Override
      public Object load(String key)
      {
         logger.debug("Fetch priority order cache for {}", key);

         Map<String, Long> map = new HashMap<String, Long>();

         /* Populate priority ordinal mapping cache. */
         for (Priority priority : priorityManager.getPriorities())
         {
            String priorityName;

            if ("priorityDefaultLanguage".equals(key))
            {
               priorityName = priority.getName();
            }
            else
            {
               priorityName = priority.getNameTranslation(key);
            }

            // Negating reverses the order: sequences 1, 2, 3 become -1, -2, -3. The priority Jira
            // lists first therefore gets the largest ordinal and sorts last in ascending order.
            Long sequence = priority.getSequence();

            /* Store the Jira priority ordering inverted. */
            sequence = -sequence;

            map.put(priorityName, sequence);
         }

         return map;
      }
   }

   /**
    * Requires all four collaborators; a null argument fails at once with NullPointerException.
    */
   public SortOrderHelper(@ComponentImport StatusManager statusManager,
            @ComponentImport PriorityManager priorityManager,
            DelegatingDataManager delegatingDataManager, AppUtil appUtil)
   {
      /* Check that we've got valid parameters. */
      Objects.requireNonNull(statusManager);
      Objects.requireNonNull(priorityManager);
      Objects.requireNonNull(delegatingDataManager);
      Objects.requireNonNull(appUtil);

      statusCache = delegatingDataManager.getAppCacheAsMapOf(STATUS_CACHE_KEY,
               new StatusOrderCacheLoader(statusManager), String.class, Long.class);

      priorityCache = delegatingDataManager.getAppCacheAsMapOf(PRIORITY_CACHE_KEY,
               new PriorityOrderCacheLoader(priorityManager), String.class, Long.class);

      /*
       * The status category cache is only created on Jira 6.2 and later.
       */
      if (appUtil.isJira62Plus())
      {
         statusCategoryCache =
                  delegatingDataManager.getAppCacheAsMapOf(STATUS_CATEGORY_CACHE_KEY,
                           new StatusCategoryOrderCache(), String.class, Long.class);
      }

      // Empties every cache that was created, so lookups start from empty caches rather than from
      // entries already held under these keys.
      resetCaches();

      return;
   }

   private void resetCaches()
   {
      logger.debug("Resetting sort/priority caches");
      statusCache.clear();
      priorityCache.clear();

      if (statusCategoryCache != null)
      {
         statusCategoryCache.clear();
      }
   }

   /**
    * Fetches the whole map for the language, then looks up the single name. It returns 0 for a
    * null name and for a name missing from that map, so unknown priorities tie with each other.
    */
   private long lookupPriorityOrdinal(String priorityName, String language)
   {
      if (priorityName == null)
      {
         return 0;
      }

      /* See if we have a cached value for this priority. */
      Long priorityOrdinal;

      Map<String, Long> priorityMap = priorityCache.get(language);

      if ((priorityOrdinal = priorityMap.get(priorityName)) == null)
      {
         priorityOrdinal = 0L;
      }

      return priorityOrdinal;
   }

   /**
    * Uses the untranslated names; for example, a priority whose Jira sequence is 2 maps to -2.
    */
   public long mapPriorityToOrdinal(String priorityName)
   {
      return lookupPriorityOrdinal(priorityName, "priorityDefaultLanguage");
   }

   public long mapPriorityToOrdinal(String priorityName, String language)
   {
      return lookupPriorityOrdinal(priorityName, language);
   }

   /**
    * Works like the priority lookup but without negation: a status with sequence 5 returns 5, and
    * a null or unknown name returns 0.
    */
   private long lookupStatusOrdinal(String statusName, String language)
   {
      if (statusName == null)
      {
         return 0;
      }

      /* See if we have a cached value for this status. */
      Long statusOrdinal;

      Map<String, Long> statusMap = statusCache.get(language);

      if ((statusOrdinal = statusMap.get(statusName)) == null)
      {
         statusOrdinal = 0L;
      }

      return statusOrdinal;
   }

   public long mapStatusToOrdinal(String statusName)
   {
      return lookupStatusOrdinal(statusName, "statusDefaultLanguage");
   }

   public long mapStatusToOrdinal(String statusName, String language)
   {
      return lookupStatusOrdinal(statusName, language);
   }

   /**
    * When no category cache was created, every name gets 0, so all categories tie.
    */
   private long lookupStatusCategoryOrdinal(String statusCategoryName, String language)
   {
      /*
       * We may simply not have a status category cache (when running before
       * Jira 6.2).
       */
      if (statusCategoryName == null || statusCategoryCache == null)
      {
         return 0;
      }

      /* See if we have a cached value for this status category. */
      Long categoryOrdinal;

      Map<String, Long> priorityMap = statusCategoryCache.get(language);

      if ((categoryOrdinal = priorityMap.get(statusCategoryName)) == null)
      {
         categoryOrdinal = 0L;
      }

      return categoryOrdinal;
   }

   public long mapStatusCategoryToOrdinal(String statusCategoryName, String language)
   {
      return lookupStatusCategoryOrdinal(statusCategoryName, language);
   }

   /**
    * Uses "statusCategoryDefaultLanguage" as the language key, parallel to the status and priority
    * defaults.
    */
   public long mapStatusCategoryToOrdinal(String statusCategoryName)
   {
      return lookupStatusCategoryOrdinal(statusCategoryName, "statusCategoryDefaultLanguage");
   }
}
