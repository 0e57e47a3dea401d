package com.syverix.dataplane.util;

public enum TempFileType
{
   /**
    * Lifetimes are in minutes: 24 * 60 = 1440 (one day) for charts and result sets, and 3 * 60 =
    * 180 for drilldown result sets.
    */
   CHART(24 * 60), QUERY_RESULT_SET(24 * 60), DRILLDOWN_QUERY_RESULT_SET(3 * 60);

   /* Default lifetime of a temp file of this type. */
   private long defaultLifetimeInMinutes;

   TempFileType(long lifetimeInMinutes)
   {
      this.defaultLifetimeInMinutes = lifetimeInMinutes;
   }

   public long getDefaultLifetimeInMinutes()
   {
      return defaultLifetimeInMinutes;
   }
}
