/*
 * An option context with no fields or behaviour of its own.
 */
package com.syverix.dataplane;

public class EmptyOptionContext implements OptionContext {}
