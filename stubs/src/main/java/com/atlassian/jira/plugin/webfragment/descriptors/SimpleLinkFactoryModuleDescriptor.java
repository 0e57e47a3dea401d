// Stand-in for the host's API (Jira): the module descriptor of a simple link factory.
package com.atlassian.jira.plugin.webfragment.descriptors;

public interface SimpleLinkFactoryModuleDescriptor {
}
