// Stand-in for the host's API (Jira): path checks.
package com.atlassian.jira.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class PathUtils {
    private PathUtils() {
    }

    /** Throws PathTraversalException unless the path (relative ones taken within secureDir) lies inside secureDir. */
    public static void ensurePathInSecureDir(String secureDir, String path) {
        try {
            File dir = new File(secureDir).getCanonicalFile();
            File file = new File(path);
            if (!file.isAbsolute()) {
                file = new File(dir, path);
            }
            String canonicalDir = dir.getPath();
            String canonicalFile = file.getCanonicalPath();
            String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
            if (!canonicalFile.startsWith(prefix)) {
                throw new PathTraversalException("Path '" + path + "' is not inside '" + secureDir + "'");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
