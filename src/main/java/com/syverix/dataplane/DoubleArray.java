/*
 * Backs a fixed-length column with primitive doubles, which start at 0.0. getComparable autoboxes
 * each read, set unboxes each write, and resize copies into a new instance.
 */
package com.syverix.dataplane;

import java.util.Arrays;

public class DoubleArray extends PrimitiveArray
{
   private double[] values;


   public DoubleArray(int size)
   {
      values = new double[size];
   }


   @Override
   public Comparable getComparable(int i) { return values[i]; }
   /**
    * A null argument throws NullPointerException on unboxing, and a non-Double, even an Integer,
    * throws ClassCastException.
    */
   @Override
   public void set(int i, Object x) { values[i] = (Double) x; }
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((DoubleArray) array).values[i]; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      DoubleArray array = new DoubleArray(size);
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DoubleArray doubleArray = (DoubleArray) o;

      // Arrays.equals on double[] treats NaN as equal to NaN and 0.0 as unequal to -0.0.
      if (!Arrays.equals(values,doubleArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return Arrays.hashCode(values); }
}
