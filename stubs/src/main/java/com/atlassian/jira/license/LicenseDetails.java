// Stand-in for the host's API (Jira): the details of a Jira licence.
package com.atlassian.jira.license;

public interface LicenseDetails {
    String getOrganisation();
}
