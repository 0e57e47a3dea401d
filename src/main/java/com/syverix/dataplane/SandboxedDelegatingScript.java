/*
 * Rejects a fixed set of Groovy script methods. invokeMethod refuses dynamic calls by those names
 * before delegation, and the explicit overloads replace the same-named Script methods so direct
 * calls throw too. All other calls pass through DelegatingScript to the delegate.
 */
package com.syverix.dataplane;

import groovy.util.DelegatingScript;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link DelegatingScript} base that refuses the methods prohibited for scripts.
 */
public abstract class SandboxedDelegatingScript extends DelegatingScript {
    /**
     * Names are matched exactly, so one entry covers every overload and case matters. The static
     * block fills the set once, and afterwards it is only read.
     */
    private static final Set<String> PROHIBITED_METHODS = new HashSet<String>();

    static {
        PROHIBITED_METHODS.add("println");
        PROHIBITED_METHODS.add("print");
        PROHIBITED_METHODS.add("printf");
        PROHIBITED_METHODS.add("evaluate");
        PROHIBITED_METHODS.add("run");
    };

    @Override
    public Object invokeMethod(final String name, final Object args) {
        // The check runs before super, so a listed name never reaches the delegate. For example,
        // "print" throws even if the delegate defines print.
        if (PROHIBITED_METHODS.contains(name)) {
            throw new UnsupportedOperationException("Invoking the method " + name + " is not permitted.");
        }
        return super.invokeMethod(name, args);
    }

    public void println() {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public void print(final Object value) {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public void println(final Object value) {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public void printf(final String format, final Object value) {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public void printf(final String format, final Object[] values) {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public Object evaluate(final String expression) {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public Object evaluate(final File file) {
        throw new UnsupportedOperationException("This method is not permitted");
    }

    public void run(final File file, final String[] arguments) {
        throw new UnsupportedOperationException("This method is not permitted");
    }
}
