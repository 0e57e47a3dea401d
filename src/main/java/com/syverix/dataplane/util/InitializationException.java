/*
 * Checked exception for initialization failures that carries only a message.
 */
package com.syverix.dataplane.util;

public class InitializationException extends Exception
{
    public InitializationException (String message)
    {
        super(message);
    }
}
