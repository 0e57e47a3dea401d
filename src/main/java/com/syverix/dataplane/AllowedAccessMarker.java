/*
 * Empty interface; ScriptAccessRules allows two method names for it.
 */
package com.syverix.dataplane;

public interface AllowedAccessMarker {
}
