// Stand-in for the host's API (Jira): the default OFBiz delegator.
package com.atlassian.jira.ofbiz;

public class DefaultOfBizDelegator {
    public static int getQueryBatchSize() {
        throw new UnsupportedOperationException("DefaultOfBizDelegator.getQueryBatchSize: not in the stand-in yet");
    }
}
