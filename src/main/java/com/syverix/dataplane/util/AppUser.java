/*
 * Wraps a non-null platform ApplicationUser and exposes its key, name, e-mail, display name and
 * active flag. It also converts between ApplicationUser, the directory User and this type. The
 * static converters map null to null in every direction, so optional users pass through without
 * checks. Equality and hashing depend only on the wrapped ApplicationUser.
 */
package com.syverix.dataplane.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;

import java.util.Objects;

public class AppUser {
    private ApplicationUser underlyingApplicationUser = null;

    /**
     * A directory User is first converted to an ApplicationUser, so both constructors end in the
     * same null check.
     */
    public AppUser(User underlyingUser) {
        this(ApplicationUsers.from(underlyingUser));
    }

    public AppUser(ApplicationUser underlyingApplicationUser) {
        AppUtil.verifyArgument(underlyingApplicationUser != null, "ApplicationUser must not be null");
        this.underlyingApplicationUser = underlyingApplicationUser;
    }

    /**
     * Builds the directory User on each call; the wrapper stores only the ApplicationUser.
     */
    private User getUnderlyingUser() {
        return ApplicationUsers.toDirectoryUser(underlyingApplicationUser);
    }

    private ApplicationUser getUnderlyingApplicationUser() {
        return underlyingApplicationUser;
    }

    public String getKey() {
        return underlyingApplicationUser.getKey();
    }

    public String getName() {
        return underlyingApplicationUser.getName();
    }

    public String getEmail() {
        return underlyingApplicationUser.getEmailAddress();
    }

    public String getDisplayName() {
        return underlyingApplicationUser.getDisplayName();
    }

    public boolean isActive() {
        return underlyingApplicationUser.isActive();
    }

    public static ApplicationUser toApplicationUser(AppUser appUser) {
        return appUser != null ? appUser.getUnderlyingApplicationUser() : null;
    }

    public static User toUser(AppUser appUser) {
        return appUser != null ? appUser.getUnderlyingUser() : null;
    }

    public static AppUser toAppUser(ApplicationUser applicationUser) {
        return applicationUser != null ? new AppUser(applicationUser) : null;
    }

    public static AppUser toAppUser(User user) {
        return user != null ? new AppUser(user) : null;
    }

    @Override
    public String toString() {
        return "AppUser[" + getName() + "]";
    }

    /**
     * Two wrappers are equal when their ApplicationUsers are equal. For example, two results of
     * toAppUser on the same ApplicationUser object are distinct wrappers that compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AppUser user = (AppUser) o;
        return Objects.equals(underlyingApplicationUser, user.underlyingApplicationUser);
    }

    /**
     * Hashes only the wrapped user, in line with equals, so wrappers of equal users fall into the
     * same set or map slot.
     */
    @Override
    public int hashCode() {
        return Objects.hash(underlyingApplicationUser);
    }
}
