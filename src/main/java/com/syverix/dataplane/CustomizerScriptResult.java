package com.syverix.dataplane;

import groovy.lang.GroovyClassLoader;

/**
 * The outcome of a customizer script run: the script's output, whether it ran
 * in the sandbox, the sandbox it ran in and the class loader of its classes.
 */
public class CustomizerScriptResult {
    private Object result;
    private boolean sandboxed;
    private GroovySandboxFilter sandbox;
    private GroovyClassLoader loader;

    public CustomizerScriptResult(Object result, boolean sandboxed, GroovySandboxFilter sandbox, GroovyClassLoader loader) {
        this.result = result;
        this.sandboxed = sandboxed;
        this.sandbox = sandbox;
        this.loader = loader;
    }

    public boolean isSandboxed() { return sandboxed; }
    public GroovySandboxFilter getSandbox() { return sandbox; }
}
