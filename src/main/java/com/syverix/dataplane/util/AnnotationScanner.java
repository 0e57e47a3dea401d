/*
 * Scans every .class entry of the bundle received through setBundleContext, turns each entry path
 * into a class name, loads that class through the bundle and collects the classes that carry the
 * requested annotation. setBundleContext must run before any scan, because the scan reads the
 * bundle it stores.
 */
package com.syverix.dataplane.util;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Component;

@Component
public class AnnotationScanner implements BundleContextAware {
    private static final Logger logger = LoggerFactory.getLogger(AnnotationScanner.class);

    private Bundle bundle;

    @Autowired
    @Override
    public void setBundleContext(BundleContext bundleContext) {
        bundle = Objects.requireNonNull(bundleContext).getBundle();
    }

    @SuppressWarnings("unchecked")
    public Set<Class<?>> getAnnotationsOfType(Class<? extends Annotation> clazz) {
        Set<Class<?>> annotatedClass = new HashSet<>();
        // The search starts at the bundle root and recurses into subfolders, so classes in every
        // package are considered.
        Enumeration<URL> entries = bundle.findEntries("/", "*.class", true);

        while (entries.hasMoreElements()) {
            URL url = entries.nextElement();
            // Turns an entry path into a binary class name: /org/demo/Report.class becomes
            // org.demo.Report, and /org/demo/Report$Row.class becomes org.demo.Report$Row, which
            // loadClass accepts.
            String className = url.getPath()
                    .substring(1)
                    .replace('/', '.')
                    .replace(".class", "");

            // A class whose dependencies cannot be resolved is skipped silently; any other failure
            // is logged and the loop moves on to the next entry, so one bad entry does not abort
            // the scan.
            try {
                Class<?> type = bundle.loadClass(className);
                if (type.isAnnotationPresent(clazz)) {
                    annotatedClass.add(type);
                }
            } catch (NoClassDefFoundError e) {
                // ignore, only log other errors
            } catch (Throwable e) {
                logger.error("Error converting bundle reference: " + url, e);
            }
        }

        return annotatedClass;
    }
}
