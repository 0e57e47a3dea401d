/*
 * Parses version strings such as "7.2" or "7.2.1" into major, minor and patch integers and
 * compares them in that order. A missing patch defaults to 0, so "7.2" equals "7.2.0". The
 * original string is kept only for toString.
 */
package com.syverix.dataplane;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility for parsing dotted string versions. 
 *
 */
public class VersionParser {

    /**
     * The pattern is anchored at the start and group 2 is greedy. So "7.21" gives 7, 21, 0, and
     * "7.2.1-rc" gives 7, 2, 1 with the suffix ignored.
     */
    private static final Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.?(\\d+)?");

    public static class DottedVersion {
        private final int major;
        private final int minor;
        private final int patch;
        private final String text;
    
        public DottedVersion(String versionString) {
            this.text = versionString;
            Matcher matcher = VersionParser.pattern.matcher(versionString);
            if (matcher.find()) {
                this.major = groupAsInt(matcher, 1, 0);
                this.minor = groupAsInt(matcher, 2, 0);
                this.patch = groupAsInt(matcher, 3, 0);
            } else {
                throw new IllegalArgumentException("The dotted version string is not in the expected format");
            }
        }

        public DottedVersion(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.text = "" + major + "." + minor + "." + patch;
        }

        private int groupAsInt(Matcher matcher, int group, int defaultValue) {
            if (matcher.group(group) != null) {
                // Integer.decode reads a leading zero as octal, so "010" gives 8 and "08" throws
                // NumberFormatException.
                return Integer.decode(matcher.group(group));
            } else {
                return defaultValue;
            }
        }

        /**
         * Returns true unless this version is lower at the first differing part. For example,
         * 7.3.0 is at least 7.2.9 because minor decides.
         */
        public boolean isAtLeast(DottedVersion other) {
            if (this.equals(other)) {
              return true;
            }
    
            if (this.major < other.major) {
                return false;
            } else if (this.major == other.major) {
                if (this.minor < other.minor) {
                    return false;
                } else if (this.minor == other.minor) {
                    if (this.patch < other.patch) {
                        return false;
                    }
                }
            }

            return true;
        }
        
        /**
         * True only when this version is lower at the first differing part, so equal versions give
         * false.
         */
        public boolean isPriorTo(DottedVersion other) {
            if (this.major < other.major) {
                return true;
            } else if (this.major == other.major) {
                if (this.minor < other.minor) {
                    return true;
                } else if (this.minor == other.minor) {
                    if (this.patch < other.patch) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            
            DottedVersion other = (DottedVersion)o;

            // Only the numbers are compared, so "7.2" and "7.2.0-x" are equal but keep different
            // toString output.
            if (this.patch != other.patch) {
                return false;
            }
            if (this.major != other.major) {
                return false;
            }
            if (this.minor != other.minor) {
                return false;
            }
            
            return true;
        }

        @Override
        public int hashCode() {
            int result = major;
            result = 31 * result + minor;
            result = 31 * result + patch;
            return result;           
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
    
    /**
     * Throws IllegalArgumentException unless the string starts with digits, a dot and more digits.
     */
    public static DottedVersion parse(String dottedVersion) {
        return new DottedVersion(dottedVersion);
    }
}
