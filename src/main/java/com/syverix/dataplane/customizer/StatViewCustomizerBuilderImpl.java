/*
 * Fluent builder for a stat view. The constructor fetches or creates the stat view customizer for
 * the given key from the render customizer. Each setter then writes straight into that customizer
 * and returns this builder, so calls can be chained.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.StatViewCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class StatViewCustomizerBuilderImpl implements StatViewCustomizerBuilder {

	private StatViewCustomizer viewCustomizer;
	
	public StatViewCustomizerBuilderImpl(RenderCustomizerImpl renderCustomizer, String viewKey) {
		this.viewCustomizer = renderCustomizer.getOrCreateStatViewCustomizer(viewKey);
	}
	
	public StatViewCustomizerBuilder title(String title) {
		
		this.viewCustomizer.setTitle(title);
		
		return this;
	}

	public StatViewCustomizerBuilder format(String format) {
		
		this.viewCustomizer.setFormat(format);
		
		return this;
	}

	public StatViewCustomizerBuilder show(boolean isVisible) {
		
		// Visibility is stored inverted as a hidden flag, so show(false) marks the view hidden and
		// show(true) clears that flag.
		this.viewCustomizer.setHidden(!isVisible);
		return this;
	}

}
