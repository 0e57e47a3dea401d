/*
 * A scheduled job that deletes expired temporary files for every TempFileType, then purges lazy
 * file deleters and old background report tasks. Its collaborators are read from the job data map
 * under the keys tempFileManager, backgroundReportGeneratorManager and configManager, so they must
 * be placed there when the job is scheduled. Any exception is logged and swallowed, which skips
 * the remaining steps for that run.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.report.BackgroundReportGeneratorManager;
import com.syverix.dataplane.util.TempFileManager;
import com.syverix.dataplane.util.TempFileType;
import com.atlassian.sal.api.scheduling.PluginJob;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin bus job which cleans up old temporary files to prevent them from accumulating.
 *
 */
public class TempFileCleanupJob implements PluginJob {

	private static final Logger log = LoggerFactory.getLogger(TempFileCleanupJob.class);

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        try {
            log.debug("Temp object cleanup job running");

            TempFileManager tempFileManager = (TempFileManager)jobDataMap.get("tempFileManager");
            BackgroundReportGeneratorManager backgroundReportGeneratorManager =
                    (BackgroundReportGeneratorManager)jobDataMap.get("backgroundReportGeneratorManager");
            ConfigManager configManager = (ConfigManager)jobDataMap.get("configManager");

            for (TempFileType type : TempFileType.values()) {
                long tempFileAge = type.getDefaultLifetimeInMinutes();

                // The key is built from the type name lowercased with underscores removed. For
                // example, a type whose toString is FOO_BAR gives
                // com.syverix.dataplane.tempFilesTimeout.foobar.
                String configKey = "com.syverix.dataplane.tempFilesTimeout." + type.toString().toLowerCase().replace("_","");
                String configuredMinutesString = configManager.getStringSystemProperty(configKey, null);

                if (configuredMinutesString != null) {
                    try {
                        // A parsed value replaces the default as is, including zero or negative
                        // minutes. A non-numeric value keeps the type's default lifetime.
                        Long parsedMinutes = Long.parseLong(configuredMinutesString);
                        tempFileAge = parsedMinutes;
                        log.debug("Using maximum lifetime for {} temporary files: {} minutes", type.toString(), tempFileAge);
                    } catch (NumberFormatException e) {
                        // An unparsable value keeps the default lifetime
                    }
                }

                tempFileManager.purgeTemporaryFiles(type, tempFileAge);
            }

            // Purge the lazy file deleters so they don't accumulate
            tempFileManager.purgeLazyFileDeleters();

            // Purge old cancelled or completed reports from the future tasks map
            backgroundReportGeneratorManager.purgeOldFutureTasks();
        } catch (Exception e) {
            log.error("Caught exception during temp file cleanup job", e);
        }
    }
}
