// Stand-in for the host's API (Jira): the base of web-fragment module descriptors (web items, sections).
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.ContextProvider;

public abstract class AbstractWebFragmentModuleDescriptor<T> implements ModuleDescriptor<T> {
    public abstract ContextProvider getContextProvider();
}
