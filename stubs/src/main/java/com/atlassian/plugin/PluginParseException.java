// Stand-in for the host's API (Jira): the unchecked exception of a bad plug-in descriptor or module parameter.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
