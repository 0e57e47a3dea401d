package com.syverix.dataplane.indexer;

/**
 * Checked exception with no message that carries the id of the issue whose processing failed, read
 * back through getIssueId.
 */
public class IssueRebuildRequiredException extends Exception
{
    private static final long serialVersionUID = 389881781289341234L;
    private long issueId;

    public IssueRebuildRequiredException(long failedIssueId)
    {
        super();
        issueId = failedIssueId;
    }

    public long getIssueId()
    {
        return issueId;
    }
}
