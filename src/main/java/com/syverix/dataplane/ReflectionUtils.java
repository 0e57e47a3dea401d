/*
 * Searches a class and its superclasses by reflection. findMethod returns the first declared match
 * and makes it accessible; hasMethod reports whether a method with a given name and exact
 * parameter types is declared below a stopping class.
 */
package com.syverix.dataplane;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionUtils {
    private final static Logger logger = LoggerFactory.getLogger(ReflectionUtils.class);

    public static Method findMethod(Class<?> clazz, String methodName, Class... parameterTypes) {
        Class<?> origClazz = clazz;
        while (clazz != null) {
            try {
                final Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                // Lets callers invoke matches that are private or protected.
                method.setAccessible(true);
                return method;
            }
            catch (final Throwable e) {
                // Any failure, not only a missing method, moves the search up to the superclass.
                // Once the search passes Object the loop ends and null is returned.
                clazz = clazz.getSuperclass();
            }
        }
        logger.warn("Could not find method {} for field: {}", methodName, origClazz.getCanonicalName());
        return null;
    }

    public static boolean hasMethod(Class<?> clazz, final Class fromClazz, final String methodName, final Class<?>... methodParams) {
        Class<?> searchType = clazz;
        // fromClazz and its ancestors are not searched. A null fromClazz means the search goes up
        // to and including Object.
        while (searchType != null && !searchType.equals(fromClazz)) {
            final Method[] methods = searchType.getDeclaredMethods();
            for (final Method method : methods) {
                // Parameter types must match exactly and in order; a subtype does not count as a
                // match.
                if (methodName.equals(method.getName()) && Arrays.equals(methodParams, method.getParameterTypes())) {
                    return true;
                }
            }
            searchType = searchType.getSuperclass();
        }
        return false;
    }

}
