/*
 * Maps a pair of keys to a HashSet of values, so repeated values collapse. Inner maps and sets are
 * created on first put. The query methods return false instead of null for absent keys.
 */
package com.syverix.dataplane;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Two-level map from a pair of keys to a set of values.
 */
public class SetMultiMap<A,B,C>
{
   Map<A, Map<B, Set<C>>> entries;


   public SetMultiMap()
   {
      entries = new HashMap<A, Map<B, Set<C>>>();
   }


   public void put(A a, B b, C c)
   {
      if (!entries.containsKey(a)) { entries.put(a, new HashMap<B, Set<C>>()); }
      Map<B, Set<C>> inner = entries.get(a);

      if (!inner.containsKey(b)) { inner.put(b, new HashSet<C>()); }
      Set<C> cs = inner.get(b);

      // Adding a value already present leaves the set unchanged.
      cs.add(c);
   }


   private Map<B, Set<C>> getInner(A a)
   {
      return entries.get(a);
   }


   /**
    * True once any value has been put under this first key.
    */
   public Boolean containsKey(A a)
   {
      return entries.containsKey(a);
   }


   public Boolean containsSubKey(A a, B b)
   {
      Map<B, Set<C>> inner = getInner(a);
      // The null check lets an absent first key return false instead of throwing.
      return inner != null && inner.containsKey(b);
   }


   public Boolean containsEntry(A a, B b, C c)
   {
      Map<B, Set<C>> inner = getInner(a);
      if (inner == null) { return false; }
      Set<C> cs = inner.get(b);
      return cs != null && cs.contains(c);
   }
}
