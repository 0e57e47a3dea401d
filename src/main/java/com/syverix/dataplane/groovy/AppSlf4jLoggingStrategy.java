package com.syverix.dataplane.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.util.logging.Slf4j.Slf4jLoggingStrategy;

import org.codehaus.groovy.ast.ClassNode;

/*
 * Slf4j logging strategy that puts default category names into the app's script namespace
 * and leaves a category name that was already set as it is.
 */
public class AppSlf4jLoggingStrategy extends Slf4jLoggingStrategy {

   public AppSlf4jLoggingStrategy(GroovyClassLoader loader) {
      super(loader);
   }

   @Override
   public String getCategoryName(ClassNode classNode, String name) {
      String result;
      // Only the default marker is rewritten, so script class Foo logs as
      // com.syverix.dataplane.script.Foo. An explicit category comes back unchanged. name must not
      // be null.
      if (name.equals("##default-category-name##")) {
         // Default category: prefix the script class name with the app's script namespace.
         result = "com.syverix.dataplane.script." + classNode.getName();
      } else {
         result = name;
      }
      return result;
   }
}
