/*
 * Maps a persisted long to a status and gives a printable name through toString. fromValue turns 1
 * into OK and 2 into EXTENDING, and every other value, including 0 or an unknown number, gives
 * ERROR.
 */
package com.syverix.dataplane.indexer;

public enum PersistedIndexerStatus
{
    ERROR("Error", 0),
    OK("OK", 1),
    EXTENDING("Extending", 2);
    
    private String stringVal;
    private long value;
    
    PersistedIndexerStatus(String stringPrintable, long value)
    {
        stringVal = stringPrintable;
        this.value = value;
    }

    public static PersistedIndexerStatus fromValue(long value)
    {
        if (value == 1)
            return OK;
        else if (value == 2)
            return EXTENDING;
        else
            return ERROR;
    }

    public long getVal()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return stringVal;
    }
}
