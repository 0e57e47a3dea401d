/*
 * A Soy template that always reports itself renderable and renders on the server. It uses the
 * renderer held by the report render state, keyed by the template's resource module key and
 * template path.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.SoyTemplate;
import com.atlassian.soy.renderer.SoyException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represents a Soy template that can be executed on the server (i.e. renderable)
 * 
 *
 */
public class ServerSideSoyTemplate extends SoyTemplate {

    private final static Logger logger = LoggerFactory.getLogger(ServerSideSoyTemplate.class);

    public ServerSideSoyTemplate(String resourceModuleKey, String name, String namespace, ServerSideSoyTemplate parent) {
        // Passes null dependencies to the full constructor.
        this(resourceModuleKey, name, namespace, null, parent);
    }

    public ServerSideSoyTemplate(String resourceModuleKey, String name, String namespace,
            List<AppWebResource> dependencies,
            ServerSideSoyTemplate parent) {
            super(resourceModuleKey, name, namespace, dependencies, new String[0], parent);
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public String render(Map<String, ?> data, ReportRenderState rs) {

        String html = "";

        try {
            // On a SoyException the error is logged and the empty string is returned, so a failed
            // render gives no markup instead of throwing. Other exceptions still propagate.
            html = rs.getRenderer().render(this.resourceModuleKey, this.templatePath, data);
        } catch (SoyException e) {
            logger.error("Error rendering server-side Soy template", e);
        }

        return html;
    }
}
