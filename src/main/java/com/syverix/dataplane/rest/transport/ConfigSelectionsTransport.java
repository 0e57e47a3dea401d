/*
 * Request body carrying configuration selections, each a key with a list of selected values. The
 * list starts empty.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.config.ReportConfigSelection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ConfigSelectionsTransport extends RequestTransport {
	@XmlElement
	private List<ReportConfigSelection> configSelections;

	public ConfigSelectionsTransport() {
		this.configSelections = new ArrayList<>();
	}

	public List<ReportConfigSelection> getConfigSelections() {
		return configSelections;
	}

	/**
	 * Scans the selections in order and returns the values of the first one whose key equals the
	 * given key, so for duplicate keys the first wins. With no match it returns a new empty list.
	 */
	public List<String> getSelectedValues(String key) {
		for (ReportConfigSelection selection : configSelections) {
			if (selection.getKey().equals(key)) {
				return selection.getSelectedValue();
			}
		}
		return new ArrayList<>();
	}
}
