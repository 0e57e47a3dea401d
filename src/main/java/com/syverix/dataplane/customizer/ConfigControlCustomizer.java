/*
 * Mutable description of one report configuration control added by a script. It holds the
 * control's fixed name, its type, label and group, default values, offered and excluded options,
 * extra static parameters, and the multiselect and required flags. Builders fill it through the
 * setters and add methods. The getters hand back the live collections themselves rather than
 * copies.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GroovySandboxAccessible
public class ConfigControlCustomizer {

    /**
     * Set only by the constructor; type, label and group stay null until their setters run.
     */
    private String controlName;
    private String controlType;
    private String controlLabel;
    private List<String> controlDefaultValues;
    private List<ReportConfigOptionValue> options;
    private List<String> excludeOptions;
    private String controlGroup;
    private Map<String, Object> staticParameters;
    private boolean controlMultiselect;
    private boolean required;

    public ConfigControlCustomizer(String controlName) {
        this.controlName = controlName;
        // A new control allows multiple selection and is optional unless told otherwise.
        this.controlMultiselect = true;
        this.controlDefaultValues = new ArrayList<String>();
        this.required = false;
        this.options = new ArrayList<ReportConfigOptionValue>();
        this.excludeOptions = new ArrayList<String>();
        this.staticParameters = new HashMap<String, Object>();
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public void setControlLabel(String controlLabel) {
        this.controlLabel = controlLabel;
    }

    public String getControlName() {
        return controlName;
    }

    public String getControlType() {
        return controlType;
    }

    public String getControlLabel() {
        return controlLabel;
    }

    public void setControlMultiselect(boolean controlMultiselect) {
        this.controlMultiselect = controlMultiselect;
    }

    public boolean isControlMultiselect() {
        return this.controlMultiselect;
    }

    /**
     * Returns only the first default, or null when none was added, e.g. after adding "a" then "b"
     * this gives "a".
     */
    public String getControlDefaultValue() {
        return controlDefaultValues.size() > 0 ? controlDefaultValues.get(0) : null;
    }

    public List<String> getControlDefaultValues() {
        return controlDefaultValues;
    }

    /**
     * Appends rather than replaces, so each call adds another default.
     */
    public void setControlDefaultValue(String controlDefaultValue) {
        this.controlDefaultValues.add(controlDefaultValue);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setControlGroup(String controlGroup) {
        this.controlGroup = controlGroup;
    }

    public String getControlGroup() {
        return controlGroup;
    }

    public void addOption(ReportConfigOptionValue option) {
        this.options.add(option);
    }

    public List<ReportConfigOptionValue> getOptions() {
        return options;
    }

    public void addExcludeOption(String exclude) {
        this.excludeOptions.add(exclude);
    }

    public List<String> getExcludeOptions() {
        return excludeOptions;
    }

    /**
     * A plain HashMap put, so adding the same key twice keeps only the later value.
     */
    public void addStaticParameter(String key, Object value) {
        staticParameters.put(key, value);
    }

    public Map<String, Object> getStaticParameters() {
        return staticParameters;
    }


}
