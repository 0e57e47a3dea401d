// Stand-in for the host's API (Jira): the links to the host's online help.
package com.atlassian.jira.web.util;

public class HelpUtil {
    public HelpUtil() {
    }

    public HelpPath getHelpPath(String helpPathKey) {
        throw new UnsupportedOperationException("HelpUtil.getHelpPath: not in the stand-in yet");
    }

    public static class HelpPath {
    }
}
