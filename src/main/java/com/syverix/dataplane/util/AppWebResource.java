package com.syverix.dataplane.util;

import com.syverix.dataplane.WebResourceUrlAdapter;

/**
 * A static resource of one of the plug-in's web resource modules, such as a report thumbnail or a script a
 * template depends on: the module key and the resource's name within the module.
 */
public class AppWebResource {

    private String moduleKey;
    private String resourceName;

    public AppWebResource(String moduleKey, String resourceName) {
        this.moduleKey = moduleKey;
        this.resourceName = resourceName;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * @return The URL the resource is served at: relative while serving a request, absolute otherwise.
     */
    public String toUri() {
        AppUtil appUtil = ArsenalePluginContainerManager.getInstance().getComponent("appUtil", AppUtil.class);
        return WebResourceUrlAdapter.getWebResourceUrlProvider().getStaticPluginResourceUrl(moduleKey, resourceName,
                appUtil.getRelativeUrlModeForPossibleBackgroundThread());
    }

    @Override
    public String toString() {
        return moduleKey + "/" + resourceName;
    }
}
