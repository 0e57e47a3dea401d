/*
 * Groups values under a pair of keys, creating the inner map and value list the first time a pair
 * is written. Lists keep insertion order and duplicates. A lookup of an absent pair yields null.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-level map from a pair of keys to a list of values.
 */
public class ListMultiMap<A,B,C>
{
   Map<A, Map<B, List<C>>> entries;


   public ListMultiMap()
   {
      entries = new HashMap<A, Map<B, List<C>>>();
   }


   public void put(A a, B b, C c)
   {
      // Creating entries lazily means that only put and putAll ever add keys; get never does.
      if (!entries.containsKey(a)) { entries.put(a, new HashMap<B, List<C>>()); }
      Map<B, List<C>> inner = entries.get(a);

      if (!inner.containsKey(b)) { inner.put(b, new ArrayList<C>()); }
      List<C> values = inner.get(b);

      values.add(c);
   }


   public void putAll(A a, B b, List<C> c)
   {
      if (!entries.containsKey(a)) { entries.put(a, new HashMap<B, List<C>>()); }
      Map<B, List<C>> inner = entries.get(a);

      if (!inner.containsKey(b)) { inner.put(b, new ArrayList<C>()); }
      List<C> values = inner.get(b);

      // An empty list still creates the key pair with an empty list, and a null list throws
      // NullPointerException.
      values.addAll(c);
   }


   private Map<B, List<C>> getInner(A a)
   {
      return entries.get(a);
   }


   public List<C> get(A a, B b)
   {
      Map<B, List<C>> inner = getInner(a);
      // Returns null, not an empty list, when either key is absent; put(x, y, 1) twice gives [1,
      // 1].
      return inner == null ? null : inner.get(b);
   }
}
