/*
 * Selects an export format by name and returns the matching format builder.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ExportCustomizer {

	ExportFormatCustomizerBuilder format(String format);

}
