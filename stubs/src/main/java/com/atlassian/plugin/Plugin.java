// Stand-in for the host's API (Jira): an installed plug-in.
package com.atlassian.plugin;

import java.util.List;

public interface Plugin {
    ClassLoader getClassLoader();

    ModuleDescriptor<?> getModuleDescriptor(String moduleKey);

    <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(Class<M> moduleClass);

    PluginInformation getPluginInformation();

    /** The plug-in's information (version). */
    interface PluginInformation {
        String getVersion();
    }
}
