/*
 * Builder that scripts get from format("csv"); it writes the chosen separator into the shared
 * ExportCsvCustomizer and returns itself for chaining.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ExportCsvCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GroovySandboxAccessible
public class ExportCsvCustomizerBuilderImpl implements ExportCsvCustomizerBuilder {
	private static final Logger log = LoggerFactory.getLogger(ExportCsvCustomizerBuilderImpl.class);
	private ExportCsvCustomizer customizer;
	private CustomizerContext context;

	public ExportCsvCustomizerBuilderImpl(ExportCsvCustomizer customizer, CustomizerContext context) {
		this.customizer = customizer;
		this.context = context;
	}

	@Override
	public ExportCsvCustomizerBuilder separator(String sep) {
		// Only the first character is kept, so ";," gives ';'. An empty string makes charAt throw,
		// and so does a null.
		Character separator = sep.charAt(0);
		// A script may pass a real tab or the two characters backslash and t; the latter would
		// otherwise yield '\\'.
		if ("\t".equals(sep) || "\\t".equals(sep)) {
			separator = '\t';
		}
		customizer.setSeparator(separator);
		return this;
	}
}
