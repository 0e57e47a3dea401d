package com.syverix.dataplane;

import groovy.util.DelegatingScript;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link DelegatingScript} base that keeps the names of the methods prohibited for scripts.
 */
public abstract class SandboxedDelegatingScript extends DelegatingScript {
    /**
     * Holds the same five names as SandboxedScript's list; keep the two in step.
     */
    private static final Set<String> PROHIBITED_METHODS = new HashSet<String>();

    static {
        PROHIBITED_METHODS.add("println");
        PROHIBITED_METHODS.add("print");
        PROHIBITED_METHODS.add("printf");
        PROHIBITED_METHODS.add("evaluate");
        PROHIBITED_METHODS.add("run");
    };
}
