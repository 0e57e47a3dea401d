// Stand-in for the host's API (Jira): a JQL function module that is initialised with its descriptor.
package com.atlassian.jira.plugin.jql.function;

public interface Initialisable {
    void init(JqlFunctionModuleDescriptor moduleDescriptor);
}
