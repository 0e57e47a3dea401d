package com.syverix.dataplane.report.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One acceptable value of a report configuration option: the key that is stored in a selection and the
 * label that is shown for it. Values sort by their label, as the option dropdowns list them.
 */
@XmlRootElement
public class ReportConfigOptionValue implements Comparable<ReportConfigOptionValue> {
  @XmlElement
  private String key;
  @XmlElement
  private String value;

  public ReportConfigOptionValue() {
    this("", "");
  }

  public ReportConfigOptionValue(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  @Override
  public int compareTo(ReportConfigOptionValue other) {
    int result = compareStrings(value, other.value);
    return result != 0 ? result : compareStrings(key, other.key);
  }

  private static int compareStrings(String s1, String s2) {
    if (s1 == null || s2 == null) {
      return s1 == null ? (s2 == null ? 0 : -1) : 1;
    }
    return s1.compareTo(s2);
  }
}
