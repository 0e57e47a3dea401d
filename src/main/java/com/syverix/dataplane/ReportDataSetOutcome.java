/*
 * Pairs a produced file with its report data set transport; error queries go to the transport.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.rest.transport.ReportDataSetTransport;
import com.syverix.dataplane.util.ApplicationMessage;

import java.io.File;
import java.util.List;

public class ReportDataSetOutcome {
	private File file;
	private ReportDataSetTransport transport;

	public ReportDataSetOutcome(File file, ReportDataSetTransport transport) {
		this.file = file;
		this.transport = transport;
	}

	public File getFile() {
		return file;
	}

	public ReportDataSetTransport getTransport() {
		return transport;
	}

	/**
	 * A null transport counts as no errors. getErrors reads the transport directly, so it needs a
	 * non-null transport.
	 */
	public boolean hasErrors() {
		return transport != null && transport.hasErrors();
	}

	public List<ApplicationMessage> getErrors() {
		return transport.getErrors();
	}
}
