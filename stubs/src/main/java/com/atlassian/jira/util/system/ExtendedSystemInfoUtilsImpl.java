// Stand-in for the host's API (Jira): the extended system information, read from the host.
package com.atlassian.jira.util.system;

import com.atlassian.jira.util.I18nHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ofbiz.core.entity.ConnectionFactory;

/**
 * The host's system information: the usage statistics (how many issues, projects, users ... the
 * host's tables hold) and the properties of the running system (Java, operating system, database).
 */
public class ExtendedSystemInfoUtilsImpl implements ExtendedSystemInfoUtils {
    /** The usage statistics, by label: the host's table each counts. */
    private static final String[][] USAGE = {
        {"Issues", "jiraissue"}, {"Projects", "project"}, {"Custom Fields", "customfield"}, {"Components", "component"},
        {"Versions", "projectversion"}, {"Issue Types", "issuetype"}, {"Statuses", "issuestatus"}, {"Priorities", "priority"},
        {"Resolutions", "resolution"}, {"Users", "cwd_user"}, {"Groups", "cwd_group"},
    };
    private final I18nHelper i18nHelper;

    /**
     * The helper is only stored. The labels of both maps are fixed English text here, where Jira
     * translates them through its helper.
     */
    public ExtendedSystemInfoUtilsImpl(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Map<String, String> getProps() {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Java Version", System.getProperty("java.version"));
        props.put("Java Vendor", System.getProperty("java.vendor"));
        props.put("JVM Implementation Version", System.getProperty("java.vm.version"));
        props.put("Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        props.put("OS Architecture", System.getProperty("os.arch"));
        props.put("User Timezone", System.getProperty("user.timezone"));
        props.put("System Encoding", System.getProperty("file.encoding"));
        try (Connection connection = ConnectionFactory.getConnection("defaultDS")) {
            props.put("Database type", connection.getMetaData().getDatabaseProductName() + " "
                    + connection.getMetaData().getDatabaseProductVersion());
            props.put("Database URL", connection.getMetaData().getURL());
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the host's database", e);
        }
        return props;
    }

    @Override
    public Map<String, String> getUsageStats() {
        Map<String, String> usage = new LinkedHashMap<>();
        try (Connection connection = ConnectionFactory.getConnection("defaultDS");
             Statement statement = connection.createStatement()) {
            for (String[] count : USAGE) {
                try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + count[1])) {
                    rs.next();
                    usage.put(count[0], rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the host's usage statistics", e);
        }
        return usage;
    }
}
