package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A named list of items with an i18n label, serialized as XML elements.
 */
public class LabelledList<T>
{
   /**
    * JAXB reads and writes these private fields directly and uses the no-argument constructor when
    * unmarshalling.
    */
   @XmlElement
   private String name;

   @XmlElement
   private I18nKey label;

   /**
    * getItems returns this same list, so changes made through it or through add are shared.
    */
   @XmlElement
   private List<T> items;


   /**
    * Creates an empty list with an empty name and a blank label.
    */
   public LabelledList() { this("", CommonI18nKeys.blankKey); }


   /**
    * Creates an empty list with the given name and label.
    */
   public LabelledList(String name, I18nKey label) { this(name, label, new ArrayList<T>()); }


   /**
    * Creates the list with the specified items; a null items list becomes
    * an empty list.
    */
   public LabelledList(String name, I18nKey label, List<T> items)
   {
      this.name = name;
      this.label = label;
      // A supplied list is stored as given, not copied, so the caller's later changes show up
      // here.
      this.items = items != null ? items : new ArrayList<T>();
   }

   
   /**
    * Get the name for this list.
    */
   public String getName() { return name; }


   /**
    * Get the i18n key to get the label for this list.
    */
   public I18nKey getLabel() { return label; }


   /**
    * Get the items in this list.
    */
   public List<T> getItems() { return items; }


   /**
    * Add an item to the list.
    */
   public boolean add(T item) { return items.add(item); }
}
