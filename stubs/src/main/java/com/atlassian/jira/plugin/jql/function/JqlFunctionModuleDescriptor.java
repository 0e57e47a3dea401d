// Stand-in for the host's API (Jira): the module descriptor of a JQL function.
package com.atlassian.jira.plugin.jql.function;

public interface JqlFunctionModuleDescriptor {
}
