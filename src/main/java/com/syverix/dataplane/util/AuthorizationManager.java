/*
 * Guards report, gadget and administrator features by throwing PermissionException, or a license
 * exception, when a check fails. Each check has a no-argument form that looks up the current user
 * through AppUserManager and delegates, and a form that takes an explicit AppUser. Report access
 * needs a logged-in user in a permitted group plus a valid license. Gadget access needs only a
 * valid license, and administrator access needs the global ADMINISTER permission. Error texts are
 * looked up as I18nResolver keys.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

/**
 * Handles verification of users being allowed to use the application.  Users must be logged in, belong to one of
 * the permitted groups and the app license must be valid.  Administrator checks require the global permission.
 */
@Component
public class AuthorizationManager {

    private ConfigManager configManager;

    /**
     * Reports whether the license is valid and supplies the error whose key is localized into the
     * failure message.
     */
    private AppLicenseManager licenseManager;

    private I18nResolver i18nResolver;
    private AppUserManager userManager;
    private AppPermissionsAndGroupsManager permissionsAndGroupsManager;

    /**
     * Provides the permitted-group membership test used by the report-user check.
     */
    private CachedValuesConfigManager cachedValuesConfigManager;

    public AuthorizationManager(ConfigManager configManager,
        CachedValuesConfigManager cachedValuesConfigManager,
        AppLicenseManager appLicenseManager, @ComponentImport I18nResolver i18nResolver,
        AppUserManager appUserManager, AppPermissionsAndGroupsManager appPermissionsAndGroupsManager)
    {
        this.configManager = configManager;
        this.cachedValuesConfigManager = cachedValuesConfigManager;
        this.licenseManager = appLicenseManager;
        this.i18nResolver = i18nResolver;
        this.userManager = appUserManager;
        this.permissionsAndGroupsManager = appPermissionsAndGroupsManager;
    }

    /**
     * The verify methods treat a null result here as a user who is not logged in.
     */
    public AppUser getCurrentUser() {
        return userManager.getCurrentUser();
    }

    public void verifyReportUserAuthorization() throws PermissionException {
        verifyReportUserAuthorization(getCurrentUser());
    }

    @SneakyThrows
    public void verifyReportUserAuthorization(AppUser appUser) throws PermissionException {
        if (appUser == null) {
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.mustBeLoggedInNoUrl"));
        } else if (!cachedValuesConfigManager.userInPermittedGroups(appUser)) {
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.not-permitted"));
        } else if (!licenseManager.isLicenseValid()) {
            // The license error's key is resolved to text and wrapped as an HTML message.
            throw new LicensePermissionException(new HtmlApplicationMessage(i18nResolver.getText(licenseManager.getLicenseError().getKey())));
        }
    }

    public Boolean hasReportUserAuthorization() {
        return hasReportUserAuthorization(getCurrentUser());
    }

    /**
     * Any exception, not only PermissionException, is reported as false, so callers get a boolean
     * and never an exception; for example, a null user gives false.
     */
    public Boolean hasReportUserAuthorization(AppUser appUser) {
        try {
            verifyReportUserAuthorization(appUser);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void verifyGadgetUserAuthorization() throws PermissionException {
        verifyGadgetUserAuthorization(getCurrentUser());
    }

    @SneakyThrows
    public void verifyGadgetUserAuthorization(AppUser appUser) throws PermissionException {
        // Only the license is tested here; the appUser argument is not read, so any user, null
        // included, passes while the license is valid.
        if (!licenseManager.isLicenseValid()) {
            // The message pairs a general licensing text with the text for the specific license
            // error.
            throw new LicensePermissionException(new HtmlApplicationMessage(i18nResolver.getText("com.syverix.dataplane.error.licensingError"),
                    i18nResolver.getText(licenseManager.getLicenseError().getKey())));
        }
    }

    public void verifyReportAdministratorAuthorization() throws PermissionException {
        verifyReportAdministratorAuthorization(getCurrentUser());
    }

    @SneakyThrows
    public void verifyReportAdministratorAuthorization(AppUser appUser) throws PermissionException {
        // A null user is rejected by the short-circuit before the permission lookup, so
        // hasGlobalPermission is never called with null.
        if (appUser == null || !permissionsAndGroupsManager.hasGlobalPermission(Permissions.ADMINISTER,appUser)) {
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.must-be-administrator"));
        }
    }
}
