// Stand-in for the host's API (Jira): a component told when the application has started and is stopping.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
