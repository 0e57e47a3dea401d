/*
 * Empty ClientContext implementation that BreedOptionValidator casts incoming client contexts to.
 */
package com.syverix.dataplane;

public class BreedRequest implements ClientContext {

}
