/*
 * Holds the values chosen for one configuration option key, plus extra parameters, as a JAXB bean.
 * Each constructor delegates down to the three-argument form, which stores its arguments as given.
 * The static helpers scan a list of selections by key and return the first match, or null.
 */
package com.syverix.dataplane.report.config;

import com.syverix.dataplane.ReportValueFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportConfigSelection {
  @XmlElement
  private String key;
  @XmlElement
  private List<String> selectedValue;
  @XmlElement
  private Map<String, Object> extraParameters;

  /**
   * Empty-string key with an empty value list and map, the form JAXB needs to create an instance.
   */
  public ReportConfigSelection() {
    this("");
  }

  public ReportConfigSelection(String key) {
    this(key, new ArrayList<String>(), new HashMap<String, Object>());
  }

  /**
   * Wraps the single value using ReportValueFormatter.singletonList.
   */
  public ReportConfigSelection(String key, String singleValue) {
    this(key, ReportValueFormatter.singletonList(singleValue));
  }

  public ReportConfigSelection(String key, List<String> selectedValue) {
    this(key, selectedValue, new HashMap<String, Object>());
  }

  /**
   * No null checks or copies, so a caller may leave selectedValue or extraParameters null and
   * share the lists it passes in.
   */
  public ReportConfigSelection(String key, List<String> selectedValue, Map<String, Object> extraParameters) {
    this.key = key;
    this.selectedValue = selectedValue;
    this.extraParameters = extraParameters;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public List<String> getSelectedValue() {
    return selectedValue;
  }

  public void setSelectedValue(List<String> selectedValue) {
    this.selectedValue = selectedValue;
  }

  public Map<String, Object> getExtraParameters() {
    return extraParameters;
  }

  public void setExtraParameters(Map<String, Object> extraParameters) {
    this.extraParameters = extraParameters;
  }

  /**
   * Returns the first matching selection's list. Null means no selection has the key, which
   * differs from a present but empty list.
   */
  public static List<String> getSelectedValues(List<ReportConfigSelection> configSelections, String key) {
    for (ReportConfigSelection selection : configSelections) {
      if (selection.getKey().equals(key)) {
        return selection.getSelectedValue();
      }
    }
    return null;
  }

  /**
   * Example: values [x, y] give "x"; a missing key or an empty list gives null.
   */
  public static String getSingleSelectedValue(List<ReportConfigSelection> configSelections, String key) {
    List<String> selectedValues = getSelectedValues(configSelections, key);
    if (selectedValues != null && selectedValues.size() > 0) {
      return selectedValues.get(0);
    } else {
      return null;
    }
  }
  
  /**
   * Same first-match scan as getSelectedValues, but it returns the whole selection so its extra
   * parameters are reachable.
   */
  public static ReportConfigSelection findReportConfigSelection(List<ReportConfigSelection> configSelections, String key) {
    for (ReportConfigSelection selection : configSelections) {
      if (selection.getKey().equals(key)) {
        return selection;
      }
    }
    return null;
  }
}
