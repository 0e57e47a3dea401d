/*
 * Fluent contract for one configuration control. It sets the control's type, label, multiselect,
 * default value, required flag, group, static parameters, and the options it offers or excludes.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public interface ConfigControlCustomizerBuilder {

	ConfigControlCustomizerBuilder type(String type);

	ConfigControlCustomizerBuilder label(String label);

	/**
	 * Only the string form declares CustomizerSyntaxException, so the Boolean form is the one
	 * without a checked parse error.
	 */
	ConfigControlCustomizerBuilder multiselect(String multiselect) throws CustomizerSyntaxException;
	ConfigControlCustomizerBuilder multiselect(Boolean multiselect);

	/**
	 * The default value is always passed as a string, whatever the control's type.
	 */
	ConfigControlCustomizerBuilder defaultValue(String defaultValue);

	ConfigControlCustomizerBuilder required(boolean required);

	/**
	 * option adds a value with its display label, while excludeOption takes only a value.
	 */
	ConfigControlCustomizerBuilder option(String value, String label);
	ConfigControlCustomizerBuilder excludeOption(String value);

	ConfigControlCustomizerBuilder group(String group);

	/**
	 * The static parameter value is untyped Object, so any kind of value can be attached under the
	 * name.
	 */
	ConfigControlCustomizerBuilder staticParameter(String name, Object value);

}
