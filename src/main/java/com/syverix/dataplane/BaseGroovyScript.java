/*
 * Abstract Groovy Script base that adds nothing to groovy.lang.Script.
 */
package com.syverix.dataplane;

import groovy.lang.Script;

public abstract class BaseGroovyScript extends Script {


}
