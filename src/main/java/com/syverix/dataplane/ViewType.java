/*
 * A fixed set of view kinds built on PseudoEnum, each pairing an integer value with a name.
 * readResolve maps a deserialized instance back onto the constant with the same value, so each
 * constant stays the only instance of its kind after serialization.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.PseudoEnum;

import java.io.InvalidObjectException;

//-----------------------------------------------------------------------------------------------------------------------
public class ViewType extends PseudoEnum {

   public static final ViewType CURRENT = new ViewType(0, "CURRENT");
   public static final ViewType HISTORICAL = new ViewType(1, "HISTORICAL");
   public static final ViewType WORKLOG = new ViewType(2, "WORKLOG");
   public static final ViewType CALCULATED = new ViewType(3, "CALCULATED");
   public static final ViewType LINK_VALUES = new ViewType(4, "LINK_VALUES");
   /**
    * Value 5 is unused and DEST_VALUES takes 6; readResolve must keep the same numbers.
    */
   public static final ViewType DEST_VALUES = new ViewType(6, "DEST_VALUES");

   private ViewType(int value, String name) {
      super(value, name);
   }

   @Override
   public Object readResolve() throws InvalidObjectException {
      switch (getValue()) {
         case 0:
            return CURRENT;
         case 1:
            return HISTORICAL;
         case 2:
            return WORKLOG;
         case 3:
            return CALCULATED;
         case 4:
            return LINK_VALUES;
         case 6:
            return DEST_VALUES;
         // Any other value, 5 included, fails deserialization instead of producing a new instance.
         default:
            throw new InvalidObjectException("Unexpected serialized value: " + getValue());
      }
   }
}
//-----------------------------------------------------------------------------------------------------------------------
