/*
 * Creates Groovy class loaders over either a plain or a Groovy parent loader, using the given
 * compiler configuration. After each creation it tries to load the SLF4J Logger through the new
 * loader, and logs an error instead of failing if the class cannot be found.
 */
package com.syverix.dataplane.groovy;

import groovy.lang.GroovyClassLoader;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultGroovyClassLoaderFactory implements GroovyClassLoaderFactory {
	private static final Logger logger = LoggerFactory.getLogger(GroovyManager.class);
	
	@Override
	public GroovyClassLoader createGroovyClassLoader(ClassLoader parent, CompilerConfiguration cc) {
		GroovyClassLoader gcl = new GroovyClassLoader(parent, cc);
		checkLoggerVisible(gcl);
		return gcl;
	}
	
	@Override
	public GroovyClassLoader createGroovyClassLoader(GroovyClassLoader parent, CompilerConfiguration cc) {
		GroovyClassLoader gcl = new GroovyClassLoader(parent, cc);
		checkLoggerVisible(gcl);
		return gcl;
	}
	
	private void checkLoggerVisible(GroovyClassLoader gcl) {
		try {
			// Loading by name through the new loader tests whether Logger is visible from it or
			// its parents; the loaded class itself is discarded.
			gcl.loadClass("org.slf4j.Logger");
		} catch (ClassNotFoundException e) {
			logger.error("Could not find Logger for Groovy classloader", e);
		}
	}
}
