/*
 * Bundles a compiled calculated-value script with its compiled-script settings, a caching flag, a
 * sandbox filter, a name and a set of bound names. Each field is set once in the constructor,
 * exposed only through getters and never checked for null.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.groovy.GroovyCalculatedValueScript;
import com.syverix.dataplane.groovy.GroovyManager;

import java.util.Set;

public class CalculatedValueHolder {
    private GroovyCalculatedValueScript script;
    private GroovyManager.CompiledScript settings;
    private boolean cached;
    private GroovySandboxFilter options;
    private String name;
    /**
     * Kept by reference, so later changes to the caller's set show through getBoundNames.
     */
    private Set<String> boundNames;

    public CalculatedValueHolder(GroovyCalculatedValueScript script, GroovyManager.CompiledScript settings, boolean cached, GroovySandboxFilter options, String name, Set<String> boundNames) {
        this.script = script;
        this.settings = settings;
        this.cached = cached;
        this.options = options;
        this.name = name;
        this.boundNames = boundNames;
    }

    public GroovyCalculatedValueScript getScript() { return script; }
    public GroovyManager.CompiledScript getSettings() { return settings; }
    public boolean isCached() { return cached; }
    public GroovySandboxFilter getOptions() { return options; }
    public String getName() { return name; }
    public Set<String> getBoundNames() { return boundNames; }
}
