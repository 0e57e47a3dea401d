/*
 * Groovy Script base that refuses printing, evaluating code and running other script files.
 * Refusal happens on two paths. invokeMethod checks the called name against a fixed name set
 * before delegating to Script's own dispatch. Each of Script's eight matching public methods is
 * also overridden with a body that throws UnsupportedOperationException. Both paths throw the same
 * exception type, but only the invokeMethod message carries the refused name.
 */
package com.syverix.dataplane;

import groovy.lang.Script;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A subclass of Script that prohibits the following methods:
 *
 * <ul>
 *     <li>{@link #println()}</li>
 *     <li>{@link #print(Object)}</li>
 *     <li>{@link #println(Object)}</li>
 *     <li>{@link #printf(String, Object)}</li>
 *     <li>{@link #printf(String, Object[])}</li>
 *     <li>{@link #evaluate(String)}</li>
 *     <li>{@link #evaluate(File)}</li>
 *     <li>{@link #run(File, String[])}</li>
 * </ul>
 */
public abstract class SandboxedScript extends Script {
    /**
     * Holds bare names only, so one entry blocks every overload and argument count of that name;
     * filled once by the static block below.
     */
    private static final Set<String> PROHIBITED_METHODS = new HashSet<String>();

    static {
        PROHIBITED_METHODS.add("println");
        PROHIBITED_METHODS.add("print");
        PROHIBITED_METHODS.add("printf");
        PROHIBITED_METHODS.add("evaluate");
        PROHIBITED_METHODS.add("run");
    }

    /**
     * The name is checked before super.invokeMethod, so a refused call never reaches Script's
     * dispatch; "printf" with any arguments throws, while any name outside the set falls through
     * unchanged.
     */
    @Override
    public Object invokeMethod(final String name, final Object args) {
        if (PROHIBITED_METHODS.contains(name)) {
            throw new UnsupportedOperationException("Invoking the method " + name + " is not permitted.");
        }
        return super.invokeMethod(name, args);
    }

    /**
     * Overriding each inherited overload means a call that resolves straight to one of these
     * methods, without passing through invokeMethod, still throws.
     */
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
