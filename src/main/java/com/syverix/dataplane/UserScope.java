package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUser;

/**
 * Holds a user together with a flag telling whether the scope is global
 */
public class UserScope {
    private boolean global;
    private AppUser user;

    /**
     * Both values are set once here. There are no setters.
     */
    public UserScope(boolean global, AppUser user) {
        this.global = global;
        this.user = user;
    }

    public boolean isGlobal() { return global; }
    public AppUser getUser() { return user; }
}
