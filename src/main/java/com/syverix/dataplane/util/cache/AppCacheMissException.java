/*
 * Unchecked exception with no constructors of its own, so it carries no message or cause.
 */
package com.syverix.dataplane.util.cache;

public class AppCacheMissException extends RuntimeException
{

}
