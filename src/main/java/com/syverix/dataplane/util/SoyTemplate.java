/*
 * Holds the settings of one report template: resource module key, resource name, template path,
 * web resource dependencies, supported contexts, and another SoyTemplate kept as noChartTemplate.
 * All four constructors end in the last one, which stores the values. The getters return the
 * stored fields directly, so callers receive the held lists themselves, not copies.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.ReportTemplate;
import com.syverix.dataplane.util.AppWebResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoyTemplate extends ReportTemplate
{
   public String resourceModuleKey;
   protected String resourceName;
   public String templatePath;
   protected List<AppWebResource> dependencies;
   protected List<String> supportedContexts;
   protected SoyTemplate noChartTemplate;

   private static final Logger log = LoggerFactory.getLogger(SoyTemplate.class);

   public SoyTemplate(String resourceModuleKey, String resourceName, String templatePath,
            List<String> contexts,
            SoyTemplate noChartTemplate)
   {
      this(resourceModuleKey, resourceName, templatePath, null, contexts, noChartTemplate);
   }

   public SoyTemplate(String resourceModuleKey, String resourceName, String templatePath,
            String contexts[],
            SoyTemplate noChartTemplate)
   {
      // The array form wraps contexts with Arrays.asList, a fixed-size list backed by the array,
      // so later writes to the caller's array show through; a null array throws
      // NullPointerException.
      this(resourceModuleKey, resourceName, templatePath, null, Arrays.asList(contexts),
               noChartTemplate);
   }

   public SoyTemplate(String resourceModuleKey, String resourceName, String templatePath,
            List<AppWebResource> dependencies,
            String contexts[],
            SoyTemplate noChartTemplate)
   {
      this(resourceModuleKey, resourceName, templatePath, dependencies, Arrays.asList(contexts),
               noChartTemplate);
   }

   public SoyTemplate(String resourceModuleKey, String resourceName, String templatePath,
            List<AppWebResource> dependencies,
            List<String> contexts,
            SoyTemplate noChartTemplate)
   {
      this.resourceModuleKey = resourceModuleKey;
      this.resourceName = resourceName;
      this.templatePath = templatePath;

      // Dependencies are copied into a new list and null becomes an empty list, so getDependencies
      // never returns null and the caller's list is not shared.
      if (dependencies != null)
      {
         this.dependencies = new ArrayList<AppWebResource>(dependencies);
      }
      else
      {
         this.dependencies = new ArrayList<AppWebResource>();
      }

      // Contexts are stored without copying and stay null if a list constructor is given null.
      this.supportedContexts = contexts;

      this.noChartTemplate = noChartTemplate;
   }

   /* (non-Javadoc)
    * @see com.syverix.dataplane.ReportTemplate#getResourceModuleKey()
    */
   @Override
   public String getResourceModuleKey()
   {
      return resourceModuleKey;
   }

   /* (non-Javadoc)
    * @see com.syverix.dataplane.ReportTemplate#getResourceName()
    */
   @Override
   public String getResourceName()
   {
      return resourceName;
   }

   /* (non-Javadoc)
    * @see com.syverix.dataplane.ReportTemplate#getDependencies()
    */
   @Override
   public List<AppWebResource> getDependencies()
   {
      return dependencies;
   }

   /* (non-Javadoc)
    * @see com.syverix.dataplane.ReportTemplate#getTemplatePath()
    */
   @Override
   public String getTemplatePath()
   {
      return templatePath;
   }

   public List<String> getSupportedContexts()
   {
      return supportedContexts;
   }

   public SoyTemplate getNoChartTemplate()
   {
      return noChartTemplate;
   }
}
