/*
 * Empty OptionContext implementation that BreedOptionValidator casts server-side option contexts
 * to.
 */
package com.syverix.dataplane;

public class BreedOption implements OptionContext {

}
