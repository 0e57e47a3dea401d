/*
 * Holds a fixed-length column of Integer objects, nulls allowed, behind the PrimitiveArray
 * interface. Resize builds a fresh array, and equality and hashing follow the contents.
 */
package com.syverix.dataplane;

import java.util.Arrays;

public class BoxedIntArray extends PrimitiveArray
{
   private Integer[] values;


   public BoxedIntArray(int size)
   {
      values = new Integer[size];
   }


   @Override
   public Comparable getComparable(int i) { return values[i]; }
   /**
    * An argument of any other type, even a Long, throws ClassCastException; null is stored as is.
    */
   @Override
   public void set(int i, Object x) { values[i] = (Integer) x; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      BoxedIntArray array = new BoxedIntArray(size);
      // Only the overlap is copied: growing 2 to 4 leaves slots 2 and 3 null.
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((BoxedIntArray) array).values[i]; }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BoxedIntArray boxedIntArray = (BoxedIntArray) o;

      if (!Arrays.equals(values,boxedIntArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return values != null ? Arrays.hashCode(values) : 0; }
}
