/*
 * Response listing report configuration options, with an optional Soy template and saved report
 * id. All four constructors funnel into the three-argument one. That constructor sets success to
 * true and canCopy to true, and replaces a null option list with an empty one, so addConfigOption
 * works on any instance built here.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.config.ReportConfigOption;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ConfigOptionsTransport extends ResponseTransport {
	@XmlElement
	private List<ReportConfigOption> configOptions;
	@XmlElement
	private String soyTemplate;
	@XmlElement
	private String savedReportId;
	/**
	 * Starts true on every instance; only setCanCopy turns it off.
	 */
	@XmlElement
	private boolean canCopy;

	public ConfigOptionsTransport(List<ReportConfigOption> configOptions,
								  String soyTemplate,
								  String savedReportId) {
		super(true);
		// A non-null list is kept by reference, so addConfigOption also changes the caller's list.
		this.configOptions = (configOptions != null) ? configOptions : new ArrayList<>();
		this.soyTemplate = soyTemplate;
		this.savedReportId = savedReportId;
		this.canCopy = true;
	}

	public ConfigOptionsTransport(List<ReportConfigOption> configOptions) {
		this(configOptions, null, null);
	}

	public ConfigOptionsTransport(List<ReportConfigOption> configOptions, String savedReportId) {
		this(configOptions, null, savedReportId);
	}

	/**
	 * The no-argument form gives an empty option list with no template and no saved report id.
	 */
	public ConfigOptionsTransport() {
		this(null, null, null);
	}

	public List<ReportConfigOption> getConfigOptions() {
		return configOptions;
	}

	public void addConfigOption(ReportConfigOption reportConfigOption) {
		configOptions.add(reportConfigOption);
	}

	public String getSoyTemplate() {
		return soyTemplate;
	}

	public String getSavedReportId() {
		return savedReportId;
	}

	public void setSoyTemplate(String soyTemplate) {
		this.soyTemplate = soyTemplate;
	}

	public void setSavedReportId(String savedReportId) {
		this.savedReportId = savedReportId;
	}

	public boolean getCanCopy() {
		return canCopy;
	}

	public void setCanCopy(boolean canCopy) {
		this.canCopy = canCopy;
	}
}
