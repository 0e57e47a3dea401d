/*
 * Collects the controls a script adds and the names of the controls it removes, each in call
 * order, for later reading through the two getters. addControl returns a builder whose constructor
 * calls createConfigControlCustomizer. Every addControl call, even one with a repeated name,
 * therefore adds a new entry.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ConfigControlCustomizerBuilder;
import com.syverix.dataplane.customizer.api.ConfigCustomizer;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.util.ArrayList;
import java.util.List;

@GroovySandboxAccessible
public class ConfigCustomizerImpl implements ConfigCustomizer {

    private List<ConfigControlCustomizer> controlCustomizers = new ArrayList<ConfigControlCustomizer>();
    private List<String> removeControls = new ArrayList<String>();

    /**
     * Package-private, so only code in this package, such as the control builder, registers
     * controls.
     */
    ConfigControlCustomizer createConfigControlCustomizer(String key) {
        ConfigControlCustomizer c = new ConfigControlCustomizer(key);
        controlCustomizers.add(c);
        return c;
    }

    public List<String> getRemoveControls() {
        return removeControls;
    }

    public List<ConfigControlCustomizer> getControlCustomizers() {
        return controlCustomizers;
    }

    @Override
    public ConfigControlCustomizerBuilder addControl(String controlName) {
        return new ConfigControlCustomizerBuilderImpl(this, controlName);
    }

    @Override
    public void removeControl(String controlName) {
        // Only records the name; nothing here checks it against existing controls.
        removeControls.add(controlName);
    }
}
