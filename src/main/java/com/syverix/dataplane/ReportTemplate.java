package com.syverix.dataplane;

import com.syverix.dataplane.util.AppWebResource;

import java.util.List;
import java.util.Map;

/**
 * A generic base class for an extensible report rendering engine. Report types
 * provide their resources, template path and dependencies.
 */
public abstract class ReportTemplate {
    public abstract String getResourceModuleKey();
    public abstract String getResourceName();
    public abstract String getTemplatePath();
    public abstract List<AppWebResource> getDependencies();

    /**
     * Subclasses that render themselves override both methods. By default a template reports that
     * it cannot render and renders an empty string.
     */
    public boolean isRenderable() {
        return false;
    }

    public String render(Map<String, ?> templateParams, ReportRenderState reportContext) {
        return "";
    }
}
