package com.syverix.dataplane;

/**
 * Ordered by name only, and equals is not overridden. Two items with the same name but different
 * ids compare as equal, so a sorted set keeps only one of them.
 */
public class NamedItem implements Comparable<NamedItem> {
   /**
    * Name of item
    */
   private String   name;
   /**
    * Id of Item
    */
   private long     id;
   /**
    * Associated rapid view
    */
   private Object   rapidView;

   /**
    * Create a new {@link NamedItem}
    * 
    * @param id
    *           Id of item
    * @param name
    *           Name of item
    * @param view
    *           Associated Rapid view
    */
   public NamedItem(final long id, final String name, final Object view) {
      this.id = id;
      this.name = name;
      this.rapidView = view;
   }

   public String getName() {
      return name;
   }

   public void setName(final String name) {
      this.name = name;
   }

   public long getId() {
      return id;
   }

   public Object getRapidView() {
      return rapidView;
   }

   @Override
   public int compareTo(final NamedItem o) {
      // A null name on either side throws NullPointerException.
      return getName().compareTo(o.getName());
   }

}
