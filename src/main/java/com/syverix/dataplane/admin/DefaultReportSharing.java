package com.syverix.dataplane.admin;

import java.util.ArrayList;
import java.util.List;

/**
 * The sharing that new reports get by default, as set on the admin screen: shared with everyone, or with the
 * listed groups and projects (by project id). Stored in the plugin settings as XML.
 */
public class DefaultReportSharing {

	private List<String> groups;

	private List<Long> projectIds;

	private boolean everyone;

	public DefaultReportSharing(List<String> groups, List<Long> projectIds, boolean everyone) {
		this.groups = groups;
		this.projectIds = projectIds;
		this.everyone = everyone;
	}

	public DefaultReportSharing() {
		this(new ArrayList<String>(), new ArrayList<Long>(), false);
	}

	public List<String> getGroups() {
		return groups;
	}

	public List<Long> getProjectIds() {
		return projectIds;
	}

	public boolean isEveryone() {
		return everyone;
	}
}
