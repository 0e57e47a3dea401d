package com.syverix.dataplane;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Exposes a fixed version string and build timestamp, split and parsed once in the static
 * initializer.
 */
public class VersionInfo {
  private static String versionString = "2.6";
  private static String buildTimestampString = "20191213221455+0000";

  private static Date buildDate;
  private static String majorVersion, minorVersion, patchVersion;

  static {
    // Split the version string into major, minor and patch parts
    StringTokenizer st = new StringTokenizer(versionString, ".");
    // Missing parts become empty strings; "2.6" gives major "2", minor "6" and patch "".
    majorVersion = st.hasMoreTokens() ? st.nextToken() : "";
    minorVersion = st.hasMoreTokens() ? st.nextToken() : "";
    patchVersion = st.hasMoreTokens() ? st.nextToken() : "";

    // Parse buildDate
    try {
      // The Z pattern reads the "+0000" offset, so the build date is taken as UTC.
      buildDate = new SimpleDateFormat("yyyyMMddHHmmssZ").parse(buildTimestampString);
    } catch (ParseException pe) {
      // If parsing fails, the build date becomes the latest date a Date can hold.
      buildDate = new Date(Long.MAX_VALUE);
    }
  }

  public static Date getBuildDate() {
    return buildDate;
  }

  public static String getMajorVersion() {
    return majorVersion;
  }

  public static String getMinorVersion() {
    return minorVersion;
  }

  public static String getVersionString() {
    return versionString;
  }

}
