package com.syverix.dataplane.admin;

import com.syverix.dataplane.util.AppUtil;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * This class manages application configuration properties.
 *
 * In particular, it inspects the override properties file and system properties to determine
 * if certain optional features should be enabled.
 *
 * It also manages plugin settings that the user can configure.
 */
@Component
public class ConfigManager implements DisposableBean, InitializingBean
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);


    //
    // MEMBERS
    //
    private PluginSettingsFactory pluginSettingsFactory;
    private JiraHome jiraHome;

    /**
     * Entries from the override file, consulted before JVM system properties. The map is empty
     * until afterPropertiesSet reads the file, so lookups made earlier see only system properties
     * and defaults.
     */
    private Properties overrideProperties;

    /**
     * Built once in the constructor and shared by setDefaultSharing and getDefaultSharing, so both
     * always use the same aliases and type permissions.
     */
    private XStream xstream;

    // CONSTRUCTOR
    public ConfigManager(
        @ComponentImport PluginSettingsFactory pluginSettingsFactory,
        @ComponentImport JiraHome jiraHome)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.jiraHome = jiraHome;

        this.overrideProperties = new Properties();

        this.xstream = createXStream();
    }

    //
    // LIFE CYCLE
    //
    public void afterPropertiesSet()
    {
        logger.debug("afterPropertiesSet");

        // The file is read once here at startup. Later edits to it take effect only through
        // another call to readOverridePropertiesFile.
        readOverridePropertiesFile();
    }

    @PreDestroy
    public void preDestroy()
    {

    }

    public void destroy()
    {
    }


    //
    // PLUGIN SETTINGS
    //
    public void setPSValue(String key, Object value)
    {
        // A settings object is created for the key itself, and the value is stored under that same
        // key inside it. getPSValue must use the same pairing to find the value again.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(key);

        settings.put(key, value);
    }

    void setPSBooleanValue(String key, Boolean value)
    {
        // Stored as the strings "true"/"false" because getPSBooleanValue recognizes only String
        // values. A null value fails on unboxing.
        setPSValue(key, (value ? "true" : "false"));
    }

    public Object getPSValue(String key)
    {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(key);

        return settings.get(key);
    }

    /**
     * Only a stored String counts. An absent value or a value of any other type gives
     * defaultValue, and any string other than exactly "true" (for example "TRUE") gives false.
     */
    Boolean getPSBooleanValue(String key, Boolean defaultValue)
    {
        Object value = getPSValue(key);
        String stringValue = null;

        if (value != null && value instanceof String)
        {
            stringValue = (String)value;
        }

        if (stringValue != null)
            return "true".equals(stringValue);
        else
            return defaultValue;
    }


    //
    // PLUGIN SYSTEM PROPERTIES
    //

    /**
     * Returns a boolean indicating whether the "fancy" editor should be used.
     *
     * For now, this feature will always be enabled.
     */
    public boolean isFancyEditorEnabled()
    {
        // Always true; no property or settings value is consulted.
        return true;
    }

    /**
     * Indicates whether exporting via Jira Gadget should be enabled.
     * False by default. Value can be overridden via the 'com.syverix.dataplane.jiraGadgetExport'
     * system property or Java option.
     */
    public boolean isJiraGadgetExportEnabled()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.jiraGadgetExport", false);
    }

    /**
     * Convenience method for Boolean properties. Returns the given default value if not specified.
     */
    public boolean getBooleanSystemProperty(String propertyKey, boolean defaultValue)
    {
        // Exact, case-sensitive match on "true". With a default of true, a file value of "yes" or
        // "1" still yields false. The default is passed as a string, so resolveProperty never
        // returns null here.
        return resolveProperty(propertyKey, String.valueOf(defaultValue)).equals("true");
    }

    /**
     * Convenience method for Integer properties. Optionally specify a default value, which
     * will be returned if the property was not specified. If parsing is unsuccessful,
     * an error will be logged and the default value will be returned.
     */
    public int getIntegerSystemProperty(String propertyKey, int defaultValue)
    {
        // A null default lets an unset property be told apart from a set one. A value such as
        // "5000ms" fails to parse, is logged, and leaves value at defaultValue.
        String propertyStringValue = resolveProperty(propertyKey, null);
        int value = defaultValue;

        try
        {
            // If the property was specified, parse it
            if (propertyStringValue != null)
            {
                value = Integer.parseInt(propertyStringValue);
            }

        }
        catch (NumberFormatException ignore)
        {
            logger.error("Invalid value specified for {}: {}", propertyKey, propertyStringValue);
        }

        return value;
    }

    /**
     * Convenience method for Long properties. Optionally specify a default value, which
     * will be returned if the property was not specified. If parsing is unsuccessful,
     * an error will be logged and the default value will be returned.
     */
    public long getLongSystemProperty(String propertyKey, long defaultValue)
    {
        String propertyStringValue = resolveProperty(propertyKey, null);
        long value = defaultValue;

        try
        {
            // If the property was specified, parse it
            if (propertyStringValue != null)
            {
                // Same rules as the integer case; only parsing differs, so values up to
                // Long.MAX_VALUE are accepted.
                value = Long.parseLong(propertyStringValue);
            }

        }
        catch (NumberFormatException ignore)
        {
            logger.error("Invalid value specified for {}: {}", propertyKey, propertyStringValue);
        }

        return value;
    }

    /**
     * Convenience method for String properties. Optionally specify a default value, which
     * will be returned if the property was not specified.
     */
    public String getStringSystemProperty(String propertyKey, String defaultValue)
    {
        // May return null when defaultValue is null and the key is set nowhere.
        return resolveProperty(propertyKey, defaultValue);
    }

    /**
     * Indicates whether drilldown should be enabled. True by default. Value can be
     * overridden via the 'com.syverix.dataplane.disableDrillthrough' system property
     * or Java option.
     */
    public boolean isDrilldownEnabled()
    {
        // Inverted: setting the property to "true" turns drilldown off.
        return !getBooleanSystemProperty("com.syverix.dataplane.disableDrillthrough", false);
    }

    /**
     * Indicates whether the 'About' banner should be enabled. True by default. Value can be
     * overridden via the 'com.syverix.dataplane.disableAboutBanner' system property or
     * Java option.
     */
    public boolean isAboutBannerEnabled()
    {
        return !getBooleanSystemProperty("com.syverix.dataplane.disableAboutBanner", false);
    }

    /**
     * Indicates whether experimental report engines should be enabled. False by default.
     * This setting can be overridden via the "com.syverix.dataplane.enableExperimentalReports"
     * Java system option or by the "dataplane.properties" properties file, if present.
     */
    public boolean isExperimentalReportsEnabled()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.enableExperimentalReports", false);
    }

    /**
     * Indicates whether the index should be deleted when restoring from XML.
     * True by default. Value can be overridden via the 'com.syverix.dataplane.deleteIndexOnXmlRestore'
     * system property or Java option.
     */
    public boolean deleteIndexOnXmlRestore()
    {
        // With a default of true, any value other than exactly "true" (for example "yes") turns
        // deletion off.
        return getBooleanSystemProperty("com.syverix.dataplane.deleteIndexOnXmlRestore", true);
    }

    /**
     * Indicates whether 'calculated values' should be enabled. False by default.
     */
    public boolean isCalculatedValuesEnabled()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.enableCalculatedValues", false);
    }

    /**
     * Indicates whether data export should be enabled. False by default.
     */
    public boolean isDataExportEnabled()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.enableDataExport", false);
    }

    /**
     * Indicates whether data import should be enabled. False by default.
     */
    public boolean isDataImportEnabled()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.enableDataImport", false);
    }

    /**
     * Indicates whether PDF report exports should save the 'source' HTML. False by default.
     */
    public boolean isExportPdfSaveSourceHtmlEnabled()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.exportReport.pdf.saveSourceHtml", false);
    }

    /**
     * Indicates whether automatic rebuild of the index should be enabled. False by default.
     */
    public boolean isAutoRebuildIndex()
    {
        return getBooleanSystemProperty("com.syverix.dataplane.indexer.autoRebuild", false);
    }


    /**
     * Returns the current saved reports version, which is stored using our plugin settings
     */
    public int getSavedReportsVersion()
    {
        // Stored as a string by setSavedReportsVersion. An absent value means version 1, and a
        // non-numeric stored string throws NumberFormatException to the caller.
        String stringValue = (String)getPSValue("com.syverix.dataplane.savedReportsVersion");
        if (stringValue == null)
        {
            return 1; // default to version 1
        }

        return Integer.parseInt(stringValue);
    }

    /**
     * Sets the current saved reports version, which is maintained using our plugin settings
     */
    public void setSavedReportsVersion(Integer version)
    {
        // A null version fails on unboxing before anything is stored.
        setPSValue("com.syverix.dataplane.savedReportsVersion", Integer.toString(version));
    }

    /**
     * Sets the default report sharing settings, using settings passed in on the given object that
     * will describe our sharing settings.
     */
    public void setDefaultSharing(DefaultReportSharing defaultSharingSettings)
    {
        StringWriter buf = new StringWriter();

        // CompactWriter writes no indentation or line breaks, so the stored value is a single line
        // whose root element is the "sharing" alias.
        xstream.marshal(defaultSharingSettings, new CompactWriter(buf));

        setPSValue("com.syverix.dataplane.admin.defaultReportSharing", buf.toString());
    }

    /**
     * Returns the current default report sharing settings, which is stored using our plugin settings
     */
    public DefaultReportSharing getDefaultSharing()
    {
        String stringValue = (String)getPSValue("com.syverix.dataplane.admin.defaultReportSharing");

        // fromXML fills this fresh instance, so fields missing from the stored XML keep their
        // constructor defaults. When nothing is stored, the defaults are returned as they are.
        DefaultReportSharing drs = new DefaultReportSharing();

        if (stringValue != null)
        {
            xstream.fromXML(stringValue, drs);
        }

        return drs;
    }

    // XMLStream creation
    private XStream createXStream()
    {
        XStream xs = new XStream(new Xpp3Driver());
        // Only types under com.syverix.dataplane and its subpackages are added to the types
        // XStream accepts, so stored XML naming any other class is rejected on read.
        xs.allowTypesByWildcard(new String[] { "com.syverix.dataplane.**" });

        // These alias names are part of the stored XML. Renaming them stops previously saved
        // sharing settings from being read.
        xs.alias("list", List.class);
        xs.alias("sharing", DefaultReportSharing.class);

        return xs;
    }

    /**
     * Returns the path of the properties override file for the Dataplane plugin
     */
    private String getOverridePropertiesFilePath()
    {
        return AppUtil.getPathWithinDataplaneHomeDirectory(jiraHome, "dataplane.properties");
    }

    /**
     * Loads (or reloads) the custom properties override file for the Dataplane plugin
     */
    public void readOverridePropertiesFile()
    {
        String path = getOverridePropertiesFilePath();
        File propertiesFile = new File(path);

        try
        {
            // When the file is absent nothing is read, and values from any earlier load stay in
            // place.
            if (propertiesFile.exists())
            {
                Reader propertiesReader = new FileReader(propertiesFile);

                try
                {
                    // Cleared first so keys deleted from the file disappear on reload. This
                    // happens only after the file has been opened.
                    overrideProperties.clear();
                    overrideProperties.load(propertiesReader);

                    logger.info("Loaded Dataplane override properties from {}", path);

                    // Log all the properties we just loaded
                    for (Map.Entry<Object,Object> entry : overrideProperties.entrySet())
                    {
                        logger.info("  Dataplane property: {} = {}", entry.getKey(), entry.getValue());
                    }
                }
                catch (IOException e)
                {
                    logger.error("Could not parse Dataplane properties file", e);
                }

                propertiesReader.close();
            }
        }
        catch (Throwable t)
        {
            // Every failure, including opening and closing the file, is only logged. Startup
            // continues with whatever overrideProperties then holds.
            logger.error("Error parsing Dataplane properties file", t);
        }
    }

    /**
     * For example, "com.syverix.dataplane.disableDrillthrough" becomes "disableDrillthrough". Keys
     * without the prefix are returned unchanged.
     */
    private static String removePluginPrefix(String propertyKey)
    {
        final String PLUGIN_PREFIX = "com.syverix.dataplane.";
        String newPropertyKey = propertyKey;

        // Strip off 'com.syverix.dataplane.' from properties
        if (propertyKey.startsWith(PLUGIN_PREFIX))
        {
            newPropertyKey = propertyKey.substring(PLUGIN_PREFIX.length());
        }

        return newPropertyKey;
    }

    /**
     * Determines the value of the specified property, checking (in order), the properties file,
     * Java system properties, and a provided default value. Automatically accounts for the
     * 'com.syverix.dataplane.' prefix for plugin-related properties. Items include:
     *
     * - disableDrillthrough
     * - enableDataExport
     * - enableDataImport
     *
     */
    private String resolveProperty(String propertyKey, String defaultValue)
    {
        // Lookup order is: full key in the file, short key in the file, full key in system
        // properties, then the default. The file wins over a JVM option, and system properties are
        // never checked under the short key.
        String value = overrideProperties.getProperty(propertyKey);

        if (value == null && propertyKey.startsWith("com.syverix.dataplane."))
        {
            // Attempt to resolve the property without the app prefix
            value = overrideProperties.getProperty(removePluginPrefix(propertyKey));
        }

        // Then check Java system properties for the specified property
        if (value == null)
        {
            value = System.getProperty(propertyKey);
        }

        // If we still don't have a value, use the default we were given
        if (value == null)
        {
            value = defaultValue;
        }

        return value;
    }
}
