/*
 * Pairs a Groovy closure with an integer weight so that a collection of them sorts by weight,
 * lowest first.
 */
package com.syverix.dataplane.customizer;

import groovy.lang.Closure;

public class ClosureAndWeight implements Comparable<ClosureAndWeight> {
    private Closure closure;
    private int weight;

    public ClosureAndWeight(Closure closure, int weight) {
        this.closure = closure;
        this.weight = weight;
    }

    public Closure getClosure() {
        return closure;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Orders by the difference of the weights, e.g. weights 2 and 5 give -3, which places the 2
     * first.
     */
    @Override
    public int compareTo(ClosureAndWeight that) {
        return this.weight - that.weight;
    }
}
