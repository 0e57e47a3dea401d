// Stand-in for the host's API (Jira): the plug-in's installed licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    boolean isEvaluation();

    Option<LicenseError> getError();

    DateTime getPurchaseDate();

    DateTime getCreationDate();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    Option<String> getSupportEntitlementNumber();

    Organization getOrganization();

    /** The licence type: a constant of the host's licence-type enum. */
    Enum<?> getLicenseType();

    /** The organisation the licence is issued to. */
    interface Organization {
        String getName();
    }
}
