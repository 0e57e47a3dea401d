/*
 * Export builder for CSV that adds a separator setting to the shared format builder.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ExportCsvCustomizerBuilder extends ExportFormatCustomizerBuilder {

	public ExportCsvCustomizerBuilder separator(String separator);
	
}
