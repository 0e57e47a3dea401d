/*
 * Contract for building Groovy class loaders from a plain or a Groovy parent loader plus compiler
 * settings.
 */
package com.syverix.dataplane.groovy;

import groovy.lang.GroovyClassLoader;

import org.codehaus.groovy.control.CompilerConfiguration;

public interface GroovyClassLoaderFactory {
	GroovyClassLoader createGroovyClassLoader(ClassLoader parent, CompilerConfiguration cc);	
	GroovyClassLoader createGroovyClassLoader(GroovyClassLoader parent, CompilerConfiguration cc);
}
