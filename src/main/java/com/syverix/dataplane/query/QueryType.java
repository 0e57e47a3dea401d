/*
 * Lists the query kinds, flagging NONHISTORICAL and NONHISTORICAL_FLAT as non-historical and the
 * other four as historical.
 */
package com.syverix.dataplane.query;

public enum QueryType
{
    NONHISTORICAL(false),HISTORICAL(true),INVERSE_HISTORICAL(true),
    INVERSE_HISTORICAL_FLOW(true),HISTORICAL_FLAT(true),NONHISTORICAL_FLAT(false);
    
    private boolean isHistorical;
    
    private QueryType(boolean isHistorical)
    {
        this.isHistorical = isHistorical;
    }
    
    public boolean isHistorical()
    {
        return isHistorical;
    }
}
