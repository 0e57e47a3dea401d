/*
 * Response wrapping a ReportDataSet together with the success flag and messages. Every constructor
 * chains down to one of the two three-argument forms. Both of those replace a null data set with
 * an empty ReportDataSet, so getReportDataSet never returns null for an object built here.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.util.ApplicationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportDataSetTransport extends ResponseTransport {
	@XmlElement
	private ReportDataSet reportDataSet;

	/**
	 * The default is a failed response with no messages and an empty data set.
	 */
	public ReportDataSetTransport() {
		this(false, null);
	}

	public ReportDataSetTransport(boolean success, ReportDataSet reportDataSet) {
		this(success, reportDataSet, new ArrayList<>());
	}

	/**
	 * A single error becomes a one-element mutable list, which produces a failed response with an
	 * empty data set.
	 */
	public ReportDataSetTransport(ApplicationMessage errorMessage) {
		this(new ArrayList<>(Arrays.asList(errorMessage)));
	}

	public ReportDataSetTransport(List<ApplicationMessage> errors) {
		this(false, null, errors);
	}

	public ReportDataSetTransport(boolean success, ReportDataSet reportDataSet, ApplicationMessage netMessages) {
		super(success, netMessages);
		this.reportDataSet = (reportDataSet != null) ? reportDataSet : new ReportDataSet();
	}

	public ReportDataSetTransport(boolean success, ReportDataSet reportDataSet, List<ApplicationMessage> messages) {
		super(success, messages);
		this.reportDataSet = (reportDataSet != null) ? reportDataSet : new ReportDataSet();
	}



	public ReportDataSet getReportDataSet() {
		return reportDataSet;
	}
}
