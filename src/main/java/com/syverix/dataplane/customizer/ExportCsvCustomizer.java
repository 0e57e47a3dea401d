/*
 * Holds the CSV separator chosen by a customizer script; null means none was set.
 */
package com.syverix.dataplane.customizer;

public class ExportCsvCustomizer extends ExportFormatCustomizer {
	Character separator = null;

	public Character getSeparator() {
		return separator;
	}

	public void setSeparator(Character separator) {
		this.separator = separator;
	}
}
