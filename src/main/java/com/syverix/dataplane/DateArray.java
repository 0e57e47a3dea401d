/*
 * Keeps a fixed-length column of Date references, nulls allowed, behind the PrimitiveArray
 * interface. Resize copies into a new instance, and equality compares dates pairwise.
 */
package com.syverix.dataplane;

import java.util.Arrays;
import java.util.Date;

public class DateArray extends PrimitiveArray
{
   private Date[] values;


   public DateArray(int size)
   {
      values = new Date[size];
   }


   @Override
   public Comparable getComparable(int i) { return values[i]; }
   @Override
   public void set(int i, Object x) { values[i] = (Date) x; }
   /**
    * Copies the reference, not the date, so a later change to that Date object shows up in both
    * arrays.
    */
   @Override
   public void copyElement(PrimitiveArray array, int i, int j) { values[j] = ((DateArray) array).values[i]; }
   @Override
   public int size() { return values.length; }
   @Override
   public PrimitiveArray resize(int size)
   {
      DateArray array = new DateArray(size);
      // Copies at most the smaller length; any slots added by growing stay null.
      System.arraycopy(values, 0, array.values, 0, values.length > size ? size : values.length);
      return array;
   }


   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DateArray dateArray = (DateArray) o;

      if (!Arrays.equals(values,dateArray.values))
      {
         return false;
      }

      return true;
   }


   @Override
   public int hashCode()
   { return values != null ? Arrays.hashCode(values) : 0; }
}
