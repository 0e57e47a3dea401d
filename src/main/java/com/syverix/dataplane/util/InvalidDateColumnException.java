/*
 * Checked exception carrying only a message, with an explicit fixed serial version constant.
 */
package com.syverix.dataplane.util;

public class InvalidDateColumnException extends Exception
{
    private static final long serialVersionUID = 40L * 1000 * 1000 + 99L * 1000 + 911;

    public InvalidDateColumnException(String message) {
        super(message);
    }
}
