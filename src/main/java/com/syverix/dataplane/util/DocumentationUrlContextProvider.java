/*
 * Builds the documentation URLs once, in the constructor, under fixed context keys for the quick
 * start, user, solutions and reports guides, the FAQ and support. getContextMap ignores the
 * context it is given and returns that same mutable map on every call, so any change a caller
 * makes to it is seen by all later callers.
 */
package com.syverix.dataplane.util;

import com.atlassian.plugin.web.ContextProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the documentation URLs to the web context.
 */
public class DocumentationUrlContextProvider implements ContextProvider {

    private final Map<String, Object> contextMap = new HashMap<String, Object>();

    public DocumentationUrlContextProvider() {
        contextMap.put("quickStartUrl", AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-quick-start"));
        contextMap.put("userGuideUrl", AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide"));
        contextMap.put("solutionsGuideUrl", AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-solutions-guide"));
        contextMap.put("reportsGuideUrl", AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-reports-guide"));
        contextMap.put("faqUrl", AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-faq"));
        contextMap.put("supportUrl", AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-support"));
    }

    /**
     * Takes no parameters; all the URLs are already set by the constructor.
     */
    @Override
    public void init(Map<String, String> params) {
    }

    public Map<String, Object> getContextMap(Map<String, Object> context) {
        return contextMap;
    }

}
