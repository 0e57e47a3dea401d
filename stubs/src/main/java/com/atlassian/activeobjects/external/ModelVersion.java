// Stand-in for the host's API (Jira): the version number of a plug-in's ActiveObjects model.
package com.atlassian.activeobjects.external;

public final class ModelVersion {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        try {
            return new ModelVersion(Integer.parseInt(version.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Not a model version: " + version, e);
        }
    }

    public boolean isSame(ModelVersion other) {
        return other != null && version == other.version;
    }

    public boolean isOlderThan(ModelVersion other) {
        return version < other.version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVersion && ((ModelVersion) o).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
