package com.syverix.dataplane;

/**
 * Fixed-size storage of the values of one matrix column; subclasses hold the values in an array of their type
 * and have a constructor taking the size.
 */
public abstract class PrimitiveArray
{
   public abstract Comparable getComparable(int i);
   public abstract void set(int i, Object x);
   public abstract int size();
   public abstract PrimitiveArray resize(int size);
   /** Copies element i of the given array (of the same type) to element j of this one. */
   public abstract void copyElement(PrimitiveArray array, int i, int j);


   public Comparable get(int i) { return getComparable(i); }

   public int capacity() { return size(); }

   /** Copies element i of the given array (of the same type) to element j of this one. */
   public void copyFrom(PrimitiveArray array, int i, int j) { copyElement(array, i, j); }
}
