// Stand-in for the host's API (Jira): the key of a Jira application (core, software, service desk).
package com.atlassian.application.api;

import java.util.Objects;

public final class ApplicationKey {
    private final String value;

    private ApplicationKey(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * Takes any non-null text, unlike Jira, which rejects invalid keys.
     */
    public static ApplicationKey valueOf(String value) {
        return new ApplicationKey(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && value.equals(((ApplicationKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
