// Stand-in for the host's API (Jira): an upgrade task the ActiveObjects service runs to bring the plug-in's tables to a model version.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
