/*
 * Fluent builder a Groovy script uses to define one configuration control. Its constructor creates
 * the control and registers it with the config customizer at once. Each method then writes one
 * property to that control and returns the builder. Repeated calls to defaultValue, option,
 * excludeOption and staticParameter accumulate rather than replace.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ConfigControlCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;

@GroovySandboxAccessible
public class ConfigControlCustomizerBuilderImpl implements ConfigControlCustomizerBuilder {

    /**
     * Already in the config customizer's control list, so edits made through this builder show up
     * there.
     */
    private ConfigControlCustomizer customizer;

    public ConfigControlCustomizerBuilderImpl(ConfigCustomizerImpl configCustomizer, String controlName){
        customizer = configCustomizer.createConfigControlCustomizer(controlName);
    }

    @Override
    public ConfigControlCustomizerBuilder type(String controlType) {
        customizer.setControlType(controlType);
        return this;
    }

    @Override
    public ConfigControlCustomizerBuilder label(String controlLabel) {
        customizer.setControlLabel(controlLabel);
        return this;
    }

    /**
     * Accepts only "true" or "false" in any letter case, e.g. "TRUE" gives true. Input such as
     * "yes" or "" throws CustomizerSyntaxException naming the control and the rejected text.
     */
    @Override
    public ConfigControlCustomizerBuilder multiselect(String multiselect) throws CustomizerSyntaxException {
        Boolean b = null;
        if (multiselect.equalsIgnoreCase("true")) {
            b = true;
        } else if (multiselect.equalsIgnoreCase("false")) {
            b = false;
        }
        if (b == null) {
            throw new CustomizerSyntaxException("Invalid multiselect choice for control " + customizer.getControlName() + ": " + multiselect);
        }
        return multiselect(b);
    }

    /**
     * The Boolean is unboxed when passed to the setter.
     */
    @Override
    public ConfigControlCustomizerBuilder multiselect(Boolean multiselect) {
        customizer.setControlMultiselect(multiselect);
        return this;
    }

    @Override
    public ConfigControlCustomizerBuilder defaultValue(String defaultValue) {
        customizer.setControlDefaultValue(defaultValue);
        return this;
    }

    @Override
    public ConfigControlCustomizerBuilder required(boolean required) {
        customizer.setRequired(required);
        return this;
    }

    /**
     * Options keep insertion order, so a repeated key adds a second option rather than replacing
     * the first.
     */
    @Override
    public ConfigControlCustomizerBuilder option(String key, String value) {
        customizer.addOption(new ReportConfigOptionValue(key, value));
        return this;
    }

    @Override
    public ConfigControlCustomizerBuilder excludeOption(String exclude) {
        customizer.addExcludeOption(exclude);
        return this;
    }

    @Override
    public ConfigControlCustomizerBuilder group(String controlGroup) {
        customizer.setControlGroup(controlGroup);
        return  this;
    }

    @Override
    public ConfigControlCustomizerBuilder staticParameter(String key, Object value) {
        customizer.addStaticParameter(key, value);
        return this;
    }
}
