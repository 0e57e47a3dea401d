// Stand-in for the host's API (Jira): the descriptor of a servlet-filter module.
package com.atlassian.plugin.servlet.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import javax.servlet.Filter;

public interface ServletFilterModuleDescriptor extends ModuleDescriptor<Filter> {
}
