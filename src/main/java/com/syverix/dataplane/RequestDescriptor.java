/*
 * Carries a report key, a title and request parameters, plus two JSON key names used to read the
 * primary and secondary values out of a JSON response.
 */
package com.syverix.dataplane;

import com.atlassian.jira.util.json.JSONObject;

import java.util.Map;

public class RequestDescriptor {
  private String reportKey;
  private String reportTitle;
  /**
   * Held by reference; the caller's map is returned as is.
   */
  private Map<String, String[]> parameters;
  private String primaryJsonKey;
  private String secondaryJsonKey;

  public RequestDescriptor(String reportKey, String reportTitle, Map<String, String[]> parameters, String primaryJsonKey, String secondaryJsonKey) {
    this.reportKey = reportKey;
    this.reportTitle = reportTitle;
    this.parameters = parameters;
    this.primaryJsonKey = primaryJsonKey;
    this.secondaryJsonKey = secondaryJsonKey;
  }

  public String getReportKey() {
    return reportKey;
  }

  public String getReportTitle() {
    return reportTitle;
  }

  public Map<String, String[]> getParameters() {
    return parameters;
  }

  public String readPrimaryValue(JSONObject json) {
    // optString yields an empty string when the key is missing.
    return json.optString(primaryJsonKey);
  }

  public String readSecondaryValue(JSONObject json) {
    return json.optString(secondaryJsonKey);
  }
}
