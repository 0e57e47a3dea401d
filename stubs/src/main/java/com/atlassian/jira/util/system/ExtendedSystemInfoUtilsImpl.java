// Stand-in for the host's API (Jira): the extended system information, read from the host.
package com.atlassian.jira.util.system;

import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

public class ExtendedSystemInfoUtilsImpl implements ExtendedSystemInfoUtils {
    private final I18nHelper i18nHelper;

    public ExtendedSystemInfoUtilsImpl(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Map<String, String> getProps() {
        throw new UnsupportedOperationException("ExtendedSystemInfoUtilsImpl.getProps: not in the stand-in yet");
    }

    @Override
    public Map<String, String> getUsageStats() {
        throw new UnsupportedOperationException("ExtendedSystemInfoUtilsImpl.getUsageStats: not in the stand-in yet");
    }
}
