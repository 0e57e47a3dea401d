/*
 * Backs a fixed-length column with primitive longs, which default to 0. Each set unboxes a Long
 * and each getComparable boxes one; resize returns a new instance.
 */
package com.syverix.dataplane;

import java.util.Arrays;

public class LongArray extends PrimitiveArray
{
   private long[] values;


   public LongArray(int size)
   {
      values = new long[size];
   }


   /**
    * Only a Long is accepted: an Integer throws ClassCastException even though its value would
    * fit.
    */
   @Override
   public void set(int i, Object x) { values[i] = (Long) x; }
   @Override
   public Comparable getComparable(int i) { return values[i]; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      LongArray array = new LongArray(size);
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((LongArray) array).values[i]; }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      LongArray longArray = (LongArray) o;

      if (!Arrays.equals(values,longArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return Arrays.hashCode(values); }
}
