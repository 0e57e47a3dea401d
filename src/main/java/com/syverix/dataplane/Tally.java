package com.syverix.dataplane;

/**
 * A long count that can be accumulated by adding other tallies to it.
 */
public class Tally
{
   private long value;

   public Tally(long value) { this.value = value; }
   private Tally() { value = 0; }

   public long getValue() { return value; }

   /**
    * A null tally is ignored, and overflow wraps silently, as long addition does.
    */
   public void add(Tally tally)
   {
      if (tally != null)
      {
         value += tally.value;
      }
   }

   /**
    * Returns a new instance each time, so callers can add to it freely.
    */
   public static Tally zero()
   {
      return new Tally();
   }
}
