// Stand-in for the host's API (Jira): conversions between application users and directory users.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/**
 * Both conversions only cast here and otherwise throw, while Jira converts any user.
 */
public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        if (user == null) {
            return null;
        }
        if (user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }
        throw new UnsupportedOperationException("ApplicationUsers.from: not in the stand-in yet");
    }

    public static User toDirectoryUser(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        if (user instanceof User) {
            return (User) user;
        }
        throw new UnsupportedOperationException("ApplicationUsers.toDirectoryUser: not in the stand-in yet");
    }
}
