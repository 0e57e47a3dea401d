// Stand-in for the host's API (Jira): conversions between application users and directory users.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        if (user == null) {
            return null;
        }
        throw new UnsupportedOperationException("ApplicationUsers.from: not in the stand-in yet");
    }

    public static User toDirectoryUser(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        throw new UnsupportedOperationException("ApplicationUsers.toDirectoryUser: not in the stand-in yet");
    }
}
