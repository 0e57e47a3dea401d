/*
 * Base for view customizers that binds the query result set at construction through the inherited
 * setter. It adds a hidden flag, false by default, which builders such as the stat builder set
 * through setHidden.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.QueryResultSet;

@GroovySandboxAccessible
public abstract class ViewCustomizer extends QueryResultSetAwareCustomizerImpl {
	
	private boolean hidden;
	
	public ViewCustomizer(CustomizerContext customizerContext, QueryResultSet queryResultSet) {
		super(customizerContext);
		// Setting the result set inside the constructor makes it available to subclasses as soon
		// as construction finishes.
		setQueryResultSet(queryResultSet);
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}	
}
