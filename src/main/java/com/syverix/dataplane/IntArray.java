/*
 * Backs a fixed-length column with primitive ints, which start at 0. Values are boxed on read
 * through getComparable and unboxed on write; resize returns a new copy.
 */
package com.syverix.dataplane;

import java.util.Arrays;

public class IntArray extends PrimitiveArray
{
   private int[] values;


   public IntArray(int size)
   {
      values = new int[size];
   }


   @Override
   public Comparable getComparable(int i) { return values[i]; }
   /**
    * Needs an Integer: null throws NullPointerException and a Long throws ClassCastException.
    */
   @Override
   public void set(int i, Object x) { values[i] = (Integer) x; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      IntArray array = new IntArray(size);
      // When growing, the extra slots hold 0, not null, so they cannot be told apart from a stored
      // zero.
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((IntArray) array).values[i]; }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      IntArray intArray = (IntArray) o;

      if (!Arrays.equals(values,intArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return Arrays.hashCode(values); }
}
