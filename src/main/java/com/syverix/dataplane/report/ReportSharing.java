/*
 * Tracks which groups and which projects something is shared with, as two string lists serialized
 * as XML elements. The no-argument constructor starts both lists empty so that the add methods can
 * be used at once.
 */
package com.syverix.dataplane.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A simple container for keeping track of what Projects/Groups a report is shared with
 */
@XmlRootElement
public class ReportSharing {
	
	/**
	 * Both lists are stored as given and not copied, so addGroup and addProject change the
	 * caller's lists, and a null list makes add, size and getAll throw.
	 */
	public ReportSharing(List<String> groups, List<String> projects) {
		this.groups = groups;
		this.projects = projects;
	}
	
	public ReportSharing() {
		this(new ArrayList<String>(), new ArrayList<String>());
	}
	
	@XmlElement
	private List<String> groups;
	
	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
	
	@XmlElement
	private List<String> projects;

	public List<String> getProjects() {
		return projects;
	}
	
	/**
	 * Groups come first, then projects; for example, groups [a] and projects [b, c] give [a, b,
	 * c].
	 */
	public List<String> getAll() {
		List<String> toReturn = new ArrayList<String>(size());
		toReturn.addAll(groups);
		toReturn.addAll(projects);
		return toReturn;
	}

	public void setProjects(List<String> projects) {
		this.projects = projects;
	}
	
	public void addGroup(String group) {
		groups.add(group);
	}
	
	public void addProject(String project) {
		projects.add(project);
	}
	
	public int size() {
		return groups.size() + projects.size();
	}
	
}
