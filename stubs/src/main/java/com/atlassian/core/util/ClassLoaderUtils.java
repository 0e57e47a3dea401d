// Stand-in for the host's API (Jira): loading a class by name through the context class loader, then the caller's.
package com.atlassian.core.util;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    public static Class<?> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            try {
                return Class.forName(className, false, contextLoader);
            } catch (ClassNotFoundException e) {
                // try the caller's loader next
            }
        }
        ClassLoader callerLoader = callingClass != null ? callingClass.getClassLoader() : null;
        if (callerLoader != null) {
            return Class.forName(className, false, callerLoader);
        }
        return Class.forName(className);
    }
}
