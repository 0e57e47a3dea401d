// Stand-in for the host's API (Jira): the Jira licence manager.
package com.atlassian.jira.license;

public interface JiraLicenseManager {
    Iterable<LicenseDetails> getLicenses();
}
