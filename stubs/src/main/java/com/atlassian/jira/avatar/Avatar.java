// Stand-in for the host's API (Jira): an avatar.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        /**
         * This stub has only SMALL; Jira's Avatar.Size has further sizes, such as LARGE.
         */
        SMALL
    }
}
