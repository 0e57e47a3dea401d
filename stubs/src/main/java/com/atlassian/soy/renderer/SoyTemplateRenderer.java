// Stand-in for the host's API (Jira): the renderer of a plug-in's Soy templates.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    String render(String completeModuleKey, String templateName, Map<String, ?> data) throws SoyException;
}
