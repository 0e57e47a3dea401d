/*
 * Describes one report configuration option as a JAXB bean: its key, default and acceptable
 * values, labels, view name, visibility contexts, required flags and extra parameters. Every other
 * constructor eventually delegates to the seventeen-argument constructor. That constructor
 * replaces null collections and optional I18n keys with empty ones, and calls
 * validateDefaultValues to give a dropdown a default. Static-control and server-side validation
 * settings always start off, and only the setters change them after construction.
 * getConfigOptionByKey finds an option by key in a list.
 */
package com.syverix.dataplane.report.config;

import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportConfigOption {
  /**
   * View names that may be stored in backboneViewName; within this class only the advanced
   * dropdown name changes behaviour, in validateDefaultValues.
   */
  public static final String BACKBONE_TEXT_VIEW = "TextOptionView";
  public static final String BACKBONE_INTEGER_VIEW = "IntegerOptionView";
  public static final String BACKBONE_USER_PICKER = "UserPicker";
  public static final String BACKBONE_MULTI_USER_PICKER = "MultiUserPicker";
  public static final String BACKBONE_NON_EDITABLE_TEXT_VIEW = "NonEditableTextOptionView";
  public static final String BACKBONE_ADVANCED_DROPDOWN_VIEW = "AdvancedDropdownOptionView";
  public static final String BACKBONE_ADVANCED_SERVER_SINGLESELECT_VIEW = "AdvancedServerSideSingleSelectOptionView";
  public static final String BACKBONE_CHECKBOX_VIEW = "CheckboxOptionView";
  public static final String BACKBONE_FAVORITE_VIEW = "FavoriteOptionView";
  public static final String BACKBONE_RADIO_BUTTONS_VIEW = "RadioButtonsOptionView";
  public static final String BACKBONE_SHARING_VIEW = "SharingView";
  public static final String BACKBONE_STATUS_FILTER_VIEW = "Report.StatusFilterView";
  public static final String BACKBONE_ADMIN_SHARING_VIEW = "Admin.AdminSharingView";
  public static final String BACKBONE_MULTISELECT_VIEW = "MultiSelectOptionView";
  public static final String BACKBONE_ADVANCED_MULTISELECT_VIEW = "AdvancedMultiSelectOptionView";
  public static final String BACKBONE_ADVANCED_SERVER_MULTISELECT_VIEW = "AdvancedServerSideMultiSelectOptionView";
  public static final String BACKBONE_DATE_VIEW = "DateOptionView";
  public static final String BACKBONE_GROUP_BUTTON_VIEW = "Admin.GroupButtonOptionView";
  public static final String BACKBONE_INDEXER_BUTTON_VIEW = "Admin.IndexerButtonOptionView";
  public static final String BACKBONE_TEXTAREA_VIEW = "TextAreaView";
  public static final String BACKBONE_EDITOR_VIEW = "EditorView";
  public static final String BACKBONE_JQL_VIEW = "JqlView";
  public static final String BACKBONE_GROUP_PICKER_VIEW = "Admin.GroupPickerView";
  public static final String BACKBONE_HIDDEN_VIEW = "HiddenOptionView";
  public static final String BACKBONE_DATA_VIEW_FORMAT_AND_VALUES_TYPE_VIEW = "DataViewFormatAndValuesTypeOptionView";
  public static final String BACKBONE_LINE_VIEW = "LineOptionView";
  public static final String BACKBONE_SCHEDULE_FREQUENCY_VIEW = "ScheduleFrequencyOptionView";
  public static final String BACKBONE_CALCULATED_VALUES_LIST_VIEW = "CalculatedValuesListView";
  public static final String BACKBONE_CALCULATED_VALUE_VIEW = "CalculatedValueOptionView";
  
  @XmlElement
  private String key;
  @XmlElement
  private List<String> defaultValue;
  @XmlElement
  private List<ReportConfigOptionValue> acceptableValues;
  @XmlElement
  private List<String> acceptableNewValueTypes;
  /**
   * The constructors chained from the key/label forms pass 0 here; the template forms pass the
   * caller's value, which may be null.
   */
  @XmlElement
  private Integer maxLength;
  @XmlElement
  private I18nKey label;
  @XmlElement
  private I18nKey description;
  @XmlElement
  private I18nKey emptyPrompt;
  @XmlElement
  private String backboneViewName;
  @XmlElement
  private boolean enabled;
  @XmlElement
  private List<String> visibleInContexts;
  @XmlElement
  private boolean required;
  /**
   * Only the non-template constructors can set this to true; the template path always passes
   * false.
   */
  @XmlElement
  private boolean requiredOnlyIfEnabled;
  @XmlElement
  private I18nKey requiredErrorMessage;
  @XmlElement
  private Map<String, Object> strings;
  @XmlElement
  private List<String> requiredResourceUrls;
  @XmlElement
  private String controlGroup;
  @XmlElement
  private boolean staticControl;
  @XmlElement
  private Map<String, Object> extraParameters;
  @XmlElement
  private Map<String, Object> staticParameters;
  @XmlElement
  private boolean serverSideValidation;
  @XmlElement
  private String serverSideUrl;
  
  public static final String CONTEXT_CONFIG = "config";
  public static final String CONTEXT_VIEW = "view";
  public static final String CONTEXT_SAVE = "save";
  public static final String CONTEXT_EDIT = "edit";

  /**
   * Single-value form: enabled is true, maxLength 0, description and emptyPrompt blank, and
   * acceptable values and new value types are null, so they end up empty; the default goes through
   * ReportValueFormatter.singletonList.
   */
  public ReportConfigOption(String key, String defaultValue, I18nKey label, String backboneViewName, boolean required, boolean requiredOnlyIfEnabled, I18nKey requiredErrorMessage) {
    this(key, null, null, ReportValueFormatter.singletonList(defaultValue), 0, label,
        CommonI18nKeys.blankKey, CommonI18nKeys.blankKey, backboneViewName, null, null, true, null, required, requiredOnlyIfEnabled, requiredErrorMessage, null);
  }

  /**
   * Same as above, but the option is not required and its error message is blank.
   */
  public ReportConfigOption(String key, String defaultValue, I18nKey label, String backboneViewName) {
    this(key, defaultValue, label, backboneViewName, false, false, CommonI18nKeys.blankKey);
  }

  /**
   * List-based form: enabled, maxLength 0, no acceptable new value types, no resource URLs or
   * extra parameters.
   */
  public ReportConfigOption(String key, List<ReportConfigOptionValue> acceptableValues, List<String> defaultValue,
      I18nKey label, I18nKey description, I18nKey emptyPrompt, String backboneViewName, boolean required, boolean requiredOnlyIfEnabled, I18nKey requiredErrorMessage) {
    this(key, acceptableValues, null, defaultValue, 0, label, description, emptyPrompt,
        backboneViewName, null, null, true, null, required, requiredOnlyIfEnabled, requiredErrorMessage, null);
  }

  public ReportConfigOption(String key, List<ReportConfigOptionValue> acceptableValues, List<String> defaultValue,
      I18nKey label, I18nKey description, I18nKey emptyPrompt, String backboneViewName) {
    this(key, acceptableValues, defaultValue, label, description, emptyPrompt, backboneViewName, false, false, CommonI18nKeys.blankKey);
  }

  /**
   * Leaves description and emptyPrompt blank and the option not required.
   */
  public ReportConfigOption(String key, List<ReportConfigOptionValue> acceptableValues, List<String> defaultValue,
      I18nKey label, String backboneViewName) {
    this(key, acceptableValues, defaultValue, label, CommonI18nKeys.blankKey, CommonI18nKeys.blankKey, backboneViewName, false, false, CommonI18nKeys.blankKey);
  }

  /**
   * String default with no resource URLs or extra parameters; it passes through the list-wrapping
   * constructor below.
   */
  public ReportConfigOption(ReportConfigs template, String key, List<ReportConfigOptionValue> acceptableValues,
      String defaultValue, Integer maxLength, I18nKey label, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts) {
    this(template, key, acceptableValues, defaultValue, maxLength, label, emptyPrompt, backboneViewName, visibleInContexts, null, null);
  }

  /**
   * Enabled, not required, no error message, no resource URLs or extra parameters.
   */
  public ReportConfigOption(ReportConfigs template, String key, List<ReportConfigOptionValue> acceptableValues,
      List<String> defaultValue, Integer maxLength, I18nKey label, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts) {
    this(template, key, acceptableValues, defaultValue, maxLength, label, emptyPrompt, backboneViewName, visibleInContexts, null, true, false, null, null);
  }

  public ReportConfigOption(ReportConfigs template, String key, List<ReportConfigOptionValue> acceptableValues,
      String defaultValue, Integer maxLength, I18nKey label, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts, List<String> requiredResourceUrls,
      Map<String, Object> extraParameters) {
    this(template, key, acceptableValues, null, ReportValueFormatter.singletonList(defaultValue), maxLength, label,
        emptyPrompt, backboneViewName, visibleInContexts, requiredResourceUrls, true, false, null, extraParameters);
  }

  public ReportConfigOption(ReportConfigs template, String key, List<ReportConfigOptionValue> acceptableValues,
      List<String> defaultValue, Integer maxLength, I18nKey label, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts, List<String> requiredResourceUrls, boolean enabled, boolean required, I18nKey requiredErrorMessage, Map<String, Object> extraParameters) {
    this(template, key, acceptableValues, null, defaultValue, maxLength, label, emptyPrompt, backboneViewName, visibleInContexts, requiredResourceUrls, enabled, required, requiredErrorMessage, extraParameters);
  }
  
  public ReportConfigOption(ReportConfigs template, String key, List<ReportConfigOptionValue> acceptableValues, List<ReportConfigOptionValueType> acceptableNewValueTypes,
      List<String> defaultValue, Integer maxLength, I18nKey label, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts) {
    this(template, key, acceptableValues, acceptableNewValueTypes, defaultValue, maxLength, label, emptyPrompt, backboneViewName, visibleInContexts, null, true, false, null, null);
  }

  /**
   * Every template constructor ends here: the label comes from template.getLabel(key, label), the
   * description is always blank, strings is null and requiredOnlyIfEnabled is false.
   */
  public ReportConfigOption(ReportConfigs template, String key, List<ReportConfigOptionValue> acceptableValues, List<ReportConfigOptionValueType> acceptableNewValueTypes,
      List<String> defaultValue, Integer maxLength, I18nKey label, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts, List<String> requiredResourceUrls, boolean enabled, boolean required, I18nKey requiredErrorMessage, Map<String, Object> extraParameters) {
    this(key, acceptableValues, acceptableNewValueTypes, defaultValue, maxLength, template.getLabel(key, label),
        CommonI18nKeys.blankKey, emptyPrompt, backboneViewName, visibleInContexts, requiredResourceUrls, enabled, null, required, false, requiredErrorMessage, extraParameters);
  }
  
  /**
   * Full constructor; the only one that assigns fields.
   */
  public ReportConfigOption(String key, List<ReportConfigOptionValue> acceptableValues, List<ReportConfigOptionValueType> acceptableNewValueTypes,
      List<String> defaultValue, Integer maxLength, I18nKey label, I18nKey description, I18nKey emptyPrompt, String backboneViewName,
      List<String> visibleInContexts, List<String> requiredResourceUrls, boolean enabled, Map<String, Object> strings, boolean required, boolean requiredOnlyIfEnabled, I18nKey requiredErrorMessage, Map<String, Object> extraParameters) {
    this.key = key;
    // Runs on the caller's acceptableValues before the null check below, which is fine because the
    // helper checks for null itself.
    this.defaultValue = validateDefaultValues(defaultValue, acceptableValues, backboneViewName);
    // A null list becomes a new empty list so that addAcceptableValue and callers of the getter
    // never meet null. A non-null list is stored as passed, so the caller and this option share
    // it.
    this.acceptableValues = (acceptableValues != null ? acceptableValues : new ArrayList<ReportConfigOptionValue>());
    // Stores the types as their string keys; null gives an empty list.
    this.acceptableNewValueTypes = ReportConfigOptionValueType.getKeys(acceptableNewValueTypes);
    this.maxLength = maxLength;
    // Unlike description and emptyPrompt, the label, maxLength and requiredErrorMessage are kept
    // even when null.
    this.label = label;
    this.description = (description != null ? description : CommonI18nKeys.blankKey);
    this.emptyPrompt = (emptyPrompt != null ? emptyPrompt : CommonI18nKeys.blankKey);
    this.backboneViewName = backboneViewName;
    this.visibleInContexts = (visibleInContexts != null ? visibleInContexts : new ArrayList<String>());
    this.enabled = enabled;
    this.strings = (strings != null ? strings : new HashMap<String, Object>());
    this.requiredResourceUrls = (requiredResourceUrls != null ? requiredResourceUrls : new ArrayList<String>());
    this.required = required;
    this.requiredOnlyIfEnabled = requiredOnlyIfEnabled;
    this.requiredErrorMessage = requiredErrorMessage;
    this.extraParameters = (extraParameters != null ? extraParameters : new HashMap<String, Object>());
    // These four settings are not constructor parameters; only the setters change them later.
    this.staticControl = false;
    this.staticParameters = new HashMap<String, Object>();
    this.serverSideValidation = false;
    this.serverSideUrl = null;
  }

  // A dropdown without a default preselects its first acceptable value, if any.
  private static List<String> validateDefaultValues(List<String> defaultValues, List<ReportConfigOptionValue> acceptableValues, String backboneViewName) {
    // Example: a null default with acceptable keys a and b becomes [a]. With no acceptable values
    // it becomes an empty list. An empty default list, or any other view, is returned unchanged.
    if (defaultValues == null && BACKBONE_ADVANCED_DROPDOWN_VIEW.equals(backboneViewName)) {
      defaultValues = new ArrayList<String>();
      if (acceptableValues != null && !acceptableValues.isEmpty()) {
        defaultValues.add(acceptableValues.get(0).getKey());
      }
    }
    return defaultValues;
  }

  public String getKey() {
    return key;
  }

  public List<ReportConfigOptionValue> getAcceptableValues() {
    return acceptableValues;
  }

  public List<String> getAcceptableNewValueTypes() {
    return acceptableNewValueTypes;
  }

  /**
   * Appends to the held list, which may be the very list a caller passed in; this requires a
   * non-null, modifiable list.
   */
  public void addAcceptableValue(ReportConfigOptionValue value) {
    this.acceptableValues.add(value);
  }

  public List<String> getDefaultValue() {
    return defaultValue;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public String getBackboneViewName() {
    return backboneViewName;
  }

  /**
   * Bypasses validateDefaultValues, so a null set here stays null even for a dropdown.
   */
  public void setDefaultValue(List<String> defaultValue) {
    this.defaultValue = defaultValue;
  }

  public Map<String, Object> getExtraParameters() {
    return extraParameters;
  }

  public Map<String, Object> getStaticParameters() {
    return staticParameters;
  }
  
  public void setExtraParameters(Map<String, Object> extraParameters) {
    this.extraParameters = extraParameters;
  }

  public I18nKey getLabel() {
    return label;
  }

  public void setControlGroup(String controlGroup) {
    this.controlGroup = controlGroup;
  }

  public String getControlGroup() {
    return controlGroup;
  }
  
  public boolean isStaticControl() {
    return staticControl;
  }

  public void setStaticControl(boolean staticControl) {
    this.staticControl = staticControl;
  }
  
  /**
   * Writes into the map created in the constructor, the same map that getStaticParameters returns.
   */
  public void setStaticParameter(String key, Object value) {
    this.staticParameters.put(key, value);
  }
  
  public void setServerSideValidation(boolean serverSideValidation) {
    this.serverSideValidation = serverSideValidation;
  }

  public boolean isServerSideValidation() {
    return serverSideValidation;
  }

  public String getServerSideUrl() {
    return serverSideUrl;
  }

  public void setServerSideUrl(String serverSideUrl) {
    this.serverSideUrl = serverSideUrl;
  }

  /**
   * Stored as given; after a null here, addAcceptableValue cannot add.
   */
  public void setAcceptableValues(List<ReportConfigOptionValue> acceptableValues) {
    this.acceptableValues = acceptableValues;
  }

  public void setDescription(I18nKey description) {
    this.description = description;
  }

  public void setBackboneViewName(String backboneViewName) {
    this.backboneViewName = backboneViewName;
  }

  /**
   * Linear scan that returns the first option whose key equals the given key, so the earlier of
   * two duplicates wins. It returns null when none match or the list is empty.
   */
  public static ReportConfigOption getConfigOptionByKey(List<ReportConfigOption> options, String key){
    for(ReportConfigOption o : options){
      if(o.getKey().equals(key)) return o;
    }
    return null;
  }
}
