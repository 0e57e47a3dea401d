// Stand-in for the host's API (Jira): the default OFBiz delegator.
package com.atlassian.jira.ofbiz;

public class DefaultOfBizDelegator {
    /** The host's largest number of values in one IN condition of a query. */
    private static final int QUERY_BATCH_SIZE = 1000;

    public static int getQueryBatchSize() {
        return QUERY_BATCH_SIZE;
    }
}
