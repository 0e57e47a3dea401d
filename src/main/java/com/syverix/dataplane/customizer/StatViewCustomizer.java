package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.QueryResultSet;

/**
 * Customizer of a statistic (single value) view: the title shown for the value
 * and the format it is shown in.
 */
@GroovySandboxAccessible
public class StatViewCustomizer extends ViewCustomizer {

	private String title;

	private String format;

	public StatViewCustomizer(CustomizerContext context, QueryResultSet queryResultSet) {

		super(context, queryResultSet);
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
