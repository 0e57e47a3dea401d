/*
 * Decides whether each of three plugins is installed, enabled and new enough to use, by looking it
 * up by key through the plugin accessor and comparing its dotted version with a fixed minimum. The
 * three public checks all go through isPluginVersionSupported, and getTempoWorklogAttributes
 * consults the timesheets check before building its list. The accessor, injected once by Spring,
 * is the only instance state; the minimums are static constants.
 */
package com.syverix.dataplane.util.tempo;

import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.VersionParser;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TempoHelper
{
    private static final Logger log = LoggerFactory.getLogger(TempoHelper.class);

    // Earliest supported versions for Tempo Plugins
    private static final VersionParser.DottedVersion TIMESHEETS_VERSION = new VersionParser.DottedVersion(8, 2, 0);
    private static final VersionParser.DottedVersion ACCOUNTS_VERSION = new VersionParser.DottedVersion(2, 0, 0);
    private static final VersionParser.DottedVersion TEAMS_VERSION = new VersionParser.DottedVersion(2, 7, 3);

    private PluginAccessor pluginAccessor;

    public TempoHelper(@ComponentImport PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    public boolean isTempoTimesheetsSupported()
    {
        return isPluginVersionSupported("is.origo.jira.tempo-plugin", TIMESHEETS_VERSION);
    }

    public boolean isTempoAccountsSupported()
    {
        return isPluginVersionSupported("com.tempoplugin.tempo-accounts", ACCOUNTS_VERSION);
    }

    public boolean isTempoTeamsSupported()
    {
        return isPluginVersionSupported("com.tempoplugin.tempo-teams", TEAMS_VERSION);
    }

    /**
     * Returns a new list owned by the caller; attributes are only considered when the timesheets
     * plugin passes its version check.
     */
    public List<TempoWorklogAttribute> getTempoWorklogAttributes(PooledConnection arsConn, CustomField tempoAccountField)
    {
        final Long tempoAccountFieldId = tempoAccountField != null ? tempoAccountField.getIdAsLong() : null;

        ArrayList<TempoWorklogAttribute> rv = new ArrayList<TempoWorklogAttribute>();

        if (isTempoTimesheetsSupported())
        {
            // No attributes are collected yet
        }

        return rv;
    }

    private boolean isPluginVersionSupported(String pluginKey, VersionParser.DottedVersion lowestSupportedVersion)
    {
        Plugin plugin = this.pluginAccessor.getEnabledPlugin(pluginKey);
        // A missing or disabled plugin counts as unsupported, and no version is read.
        if (plugin == null)
        {
            return false;
        }

        try
        {
            String version = plugin.getPluginInformation().getVersion();
            // Support means the parsed version is at least the given minimum, so the teams plugin
            // must report 2.7.3 or later.
            return VersionParser.parse(version).isAtLeast(lowestSupportedVersion);
        }
        catch (IllegalArgumentException e)
        {
            // An unparseable version string is treated like an absent plugin, so callers get false
            // instead of an exception.
            log.error("Could not parse Tempo version string, so Tempo support is disabled: {}", e);
            return false;
        }
    }
}
