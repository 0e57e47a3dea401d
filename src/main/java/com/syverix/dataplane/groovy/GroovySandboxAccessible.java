package com.syverix.dataplane.groovy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation for members that are accessible from sandboxed scripts.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GroovySandboxAccessible {

}
