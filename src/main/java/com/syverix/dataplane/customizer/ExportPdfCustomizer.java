/*
 * PDF export settings filled in by customizer scripts: the stylesheet URIs, an optional background
 * image URI, the page size and the orientation. A null single value means it was not set.
 */
package com.syverix.dataplane.customizer;

import java.util.ArrayList;
import java.util.List;

public class ExportPdfCustomizer extends ExportFormatCustomizer {
	/**
	 * There is no setter, so callers add to the list returned by the getter, which starts empty
	 * rather than null.
	 */
	private List<String> stylesheetUris;
	private String backgroundImageUri;
	private String size;
	private String orientation;

	public ExportPdfCustomizer() {
		this.stylesheetUris = new ArrayList<String>();
		this.backgroundImageUri = null;
		this.size = null;
		this.orientation = null;
	}

	public List<String> getStylesheetUris() {
		return stylesheetUris;
	}

	public String getBackgroundImageUri() {
		return backgroundImageUri;
	}

	public void setBackgroundImageUri(String backgroundImageUri) {
		this.backgroundImageUri = backgroundImageUri;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
