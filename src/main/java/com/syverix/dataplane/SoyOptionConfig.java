package com.syverix.dataplane;

import com.syverix.dataplane.util.SoyTemplate;

/**
 * The client-side soy template that lays out a report's configuration options.
 */
public class SoyOptionConfig extends SoyTemplate
{
   public SoyOptionConfig(String resourceModuleKey, String resourceName, String templatePath)
   {
      super(resourceModuleKey, resourceName, templatePath, new String[0], null);
   }

   /**
    * The template the option panel is rendered with, as the client calls it.
    */
   public String getSoyTemplate()
   {
      return getTemplatePath();
   }
}
