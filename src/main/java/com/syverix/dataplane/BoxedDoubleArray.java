/*
 * Stores a fixed-length column of Double objects, any of which may be null, behind the
 * PrimitiveArray interface. Resizing returns a new array instead of changing this one. Two
 * instances are equal when their contents match element by element.
 */
package com.syverix.dataplane;

import java.util.Arrays;

public class BoxedDoubleArray extends PrimitiveArray
{
   private Double[] values;


   public BoxedDoubleArray(int size)
   {
      values = new Double[size];
   }


   @Override
   public Comparable getComparable(int i) { return values[i]; }
   @Override
   public void set(int i, Object x) { values[i] = (Double) x; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      BoxedDoubleArray array = new BoxedDoubleArray(size);
      // Copies min(old length, new length) elements. Resizing 5 to 3 keeps the first 3; resizing 3
      // to 5 keeps all 3 and leaves the last 2 null.
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((BoxedDoubleArray) array).values[i]; }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BoxedDoubleArray boxedDoubleArray = (BoxedDoubleArray) o;

      if (!Arrays.equals(values,boxedDoubleArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return values != null ? Arrays.hashCode(values) : 0; }
}
