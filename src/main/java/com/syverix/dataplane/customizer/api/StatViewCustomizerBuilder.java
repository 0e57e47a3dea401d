/*
 * Fluent builder for a stat view: title, format and show each return the builder, so calls chain.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface StatViewCustomizerBuilder
{
    StatViewCustomizerBuilder title(String title);

    StatViewCustomizerBuilder format(String format);

    StatViewCustomizerBuilder show(boolean show);
}
