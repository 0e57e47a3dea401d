package com.syverix.dataplane.groovy

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target
import java.util.concurrent.TimeUnit

import org.codehaus.groovy.transform.GroovyASTTransformationClass

/**
 * Limits the time a script may run. GroovyManager applies it to every class of a
 * timed script through an ASTTransformationCustomizer; the
 * {@code AppTimedInterruptibleASTTransformation} then makes each instance note,
 * when it is created, the time its limit runs out, and check that time at the
 * start of every method and closure and on every pass of a loop, throwing a
 * {@link java.util.concurrent.TimeoutException} with {@link #errorMessage} once
 * it has passed. Time is measured with {@link TimeUtil#nanoTime()}, so the time
 * between a script and the later calls of its closures is left out.
 */
@Retention(RetentionPolicy.SOURCE)
@Target([ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PACKAGE])
@GroovyASTTransformationClass(['com.syverix.dataplane.groovy.AppTimedInterruptibleASTTransformation'])
@interface AppTimedInterrupt {
    /** The time the script may run, in {@link #unit}s. */
    long value()

    /** The unit of {@link #value}. */
    TimeUnit unit() default TimeUnit.SECONDS

    /** The message of the exception thrown when the time is up. */
    String errorMessage() default 'Execution timed out'
}
