/*
 * Export builder for PDF that sets stylesheets, a background image, page size and orientation.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ExportPdfCustomizerBuilder extends ExportFormatCustomizerBuilder {

	public ExportPdfCustomizerBuilder stylesheet(String stylesheet);
	/**
	 * stylesheets takes varargs, so several stylesheets can be given in one call.
	 */
	public ExportPdfCustomizerBuilder stylesheets(String... stylesheets);

	public ExportPdfCustomizerBuilder backgroundImage(String image);

	public ExportPdfCustomizerBuilder size(String size);
	public ExportPdfCustomizerBuilder orientation(String orientation);

}
