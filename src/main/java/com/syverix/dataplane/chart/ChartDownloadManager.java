/*
 * Converts between chart download paths and filenames, and resolves a filename to a file under
 * TempFileManager's temporary directory.
 */
package com.syverix.dataplane.chart;

import com.syverix.dataplane.util.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class ChartDownloadManager {
    private TempFileManager tempFileManager;

    public ChartDownloadManager(TempFileManager tempFileManager) {
        this.tempFileManager = Objects.requireNonNull(tempFileManager);
    }

    /**
     * Returns null unless the path starts with the exact prefix;
     * "/plugins/servlet/dataplane/chart?filename=a.png" gives "a.png", with no URL decoding.
     */
    public String getChartFilenameFromPath(String path) {
        if (!path.startsWith("/plugins/servlet/dataplane/chart?filename=")) {
            return null;
        }

        return path.substring("/plugins/servlet/dataplane/chart?filename=".length());
    }

	/**
	 * Inverse of getChartFilenameFromPath; the filename is appended unencoded.
	 */
	public static String getUrlForChartFilename(String filename) {
		return "/plugins/servlet/dataplane/chart?filename=" + filename;
	}

	public File getVerifiedFileForChart(String filename) throws IOException {
        File file = new File(tempFileManager.getTempDirectory(), filename);
        // Any IOException from verification propagates, so the file is returned only after this
        // call completes.
        tempFileManager.verifyFileInTemporaryDirectory(file.getAbsolutePath());
        return file;
	}
}
