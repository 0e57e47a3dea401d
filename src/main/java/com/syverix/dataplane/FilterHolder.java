/*
 * Wraps the root of one query filter tree so it can be passed around as a single object. The
 * filter is set once in the constructor and has no setter.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.filters.QueryFilterNode;

//------------------------------------------------------------------------------------------------------------------------
public class FilterHolder {

   /**
    * May be null, because the constructor does not check it.
    */
   private QueryFilterNode filter;
   // -------------------------------------------- Constructors --------------------------------------------------------
   public FilterHolder(QueryFilterNode filter) {
      this.filter = filter;
   }

   // -------------------------------------------- Getters/Setters -----------------------------------------------------
   public QueryFilterNode getFilter() {
      return filter;
   }

}
//------------------------------------------------------------------------------------------------------------------------
