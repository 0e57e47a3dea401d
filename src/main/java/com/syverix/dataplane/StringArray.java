/*
 * Holds a fixed-length column of String references, nulls allowed, behind the PrimitiveArray
 * interface. Resize builds a new instance, and equals and hashCode follow the contents.
 */
package com.syverix.dataplane;

import java.util.Arrays;

public class StringArray extends PrimitiveArray
{
   private String[] values;


   public StringArray(int size)
   {
      values = new String[size];
   }


   @Override
   public Comparable getComparable(int i) { return values[i]; }
   @Override
   public void set(int i, Object x) { values[i] = (String) x; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      StringArray array = new StringArray(size);
      // Copies the smaller of the two lengths: growing 2 to 4 leaves slots 2 and 3 null.
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }
   /**
    * Throws ClassCastException unless the source is also a StringArray; an index outside either
    * array throws ArrayIndexOutOfBoundsException.
    */
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((StringArray) array).values[i]; }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StringArray stringArray = (StringArray) o;

      if (!Arrays.equals(values,stringArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return values != null ? Arrays.hashCode(values) : 0; }
}
