// Stand-in for the host's API (Jira): the descriptor of one module of a plug-in.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    T getModule();
}
