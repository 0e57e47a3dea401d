/*
 * Represents a sprint as an immutable value, built by reflection from objects of a sprint class
 * loaded by name. fromNativeSprints loads that class through the supplied class loader and
 * resolves its eight getters. It calls them on each object and maps the native state enum to State
 * by constant name. The native object is kept alongside the copied values.
 */
package com.syverix.dataplane.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public class Sprint
{
   public enum State
   {
      FUTURE, ACTIVE, CLOSED;

      /**
       * Matches exact upper-case names only; null, "closed" or any other unknown name yields
       * CLOSED.
       */
      public static State createFromString(String stateName)
      {
         if ("FUTURE".equals(stateName))
         {
            return FUTURE;
         }
         else if ("ACTIVE".equals(stateName))
         {
            return ACTIVE;
         }
         else if ("CLOSED".equals(stateName))
         {
            return CLOSED;
         }
         else
         {
            /*
             * Default to closed if we don't already know this state.
             */
            return CLOSED;
         }
      }
   }

   private final Long sprintId;
   private final Long rapidViewId;
   private final State state;
   private final String name;
   private final DateTime startDate;
   private final DateTime endDate;
   private final DateTime completeDate;
   private final Long sequence;
   /**
    * The object the values were read from, kept untyped.
    */
   private final Object nativeObject;

   public Sprint(Long id, Long rapidViewId, State state, String name, DateTime startDate,
            DateTime endDate,
            DateTime completeDate, Long sequence, Object nativeObject)
   {
      this.sprintId = id;
      this.rapidViewId = rapidViewId;
      this.state = state;
      this.name = name;
      this.startDate = startDate;
      this.endDate = endDate;
      this.completeDate = completeDate;
      this.sequence = sequence;
      this.nativeObject = nativeObject;
   }

   /**
    * Returns null rather than a partial list if the class or any getter cannot be found or
    * accessed, or if a getter throws (wrapped in InvocationTargetException). An empty collection
    * still requires the class to load and then yields an empty list.
    */
   public static List<Sprint> fromNativeSprints(ClassLoader classLoader,
            Collection<?> nativeObjects)
   {
      try
      {
         List<Sprint> sprints = new ArrayList<Sprint>();

         Class<?> sprintClass =
                  classLoader.loadClass("com.atlassian.greenhopper.service.sprint.Sprint");
         // Getters are resolved once per call and reused for every object in the collection.
         Method getId = sprintClass.getMethod("getId");
         Method getRapidViewId = sprintClass.getMethod("getRapidViewId");
         Method getState = sprintClass.getMethod("getState");
         Method getName = sprintClass.getMethod("getName");
         Method getStartDate = sprintClass.getMethod("getStartDate");
         Method getEndDate = sprintClass.getMethod("getEndDate");
         Method getCompleteDate = sprintClass.getMethod("getCompleteDate");
         Method getSequence = sprintClass.getMethod("getSequence");

         for (Object nativeSprint : nativeObjects)
         {
            // The casts assume the getters return Long, String and Joda DateTime; any other type
            // throws ClassCastException, which is not caught here.
            Long sprintId = (Long) getId.invoke(nativeSprint);
            Long rapidViewId = (Long) getRapidViewId.invoke(nativeSprint);
            // The native enum is converted by its constant name, so only FUTURE, ACTIVE and CLOSED
            // keep their meaning and every other constant becomes CLOSED.
            Enum<?> state = (Enum<?>) getState.invoke(nativeSprint);
            String name = (String) getName.invoke(nativeSprint);
            DateTime startDate = (DateTime) getStartDate.invoke(nativeSprint);
            DateTime endDate = (DateTime) getEndDate.invoke(nativeSprint);
            DateTime completeDate = (DateTime) getCompleteDate.invoke(nativeSprint);
            Long sequence = (Long) getSequence.invoke(nativeSprint);

            Sprint sprint =
                     new Sprint(sprintId, rapidViewId, State.createFromString(state.name()), name,
                              startDate,
                              endDate, completeDate, sequence, nativeSprint);

            sprints.add(sprint);
         }

         return sprints;
      }
      catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
               | ClassNotFoundException e)
      {
         /*
          * The native sprint class or its accessors are not available.
          */
         return null;
      }
   }
}
