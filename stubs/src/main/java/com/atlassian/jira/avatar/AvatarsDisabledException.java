// Stand-in for the host's API (Jira): thrown when avatars are turned off.
package com.atlassian.jira.avatar;

public class AvatarsDisabledException extends RuntimeException {
    public AvatarsDisabledException() {
        super();
    }

    public AvatarsDisabledException(String message) {
        super(message);
    }
}
