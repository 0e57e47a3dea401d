/*
 * Checked exception for a missing issue; its message names the id, for example "Issue 42 does not
 * exist".
 */
package com.syverix.dataplane.indexer;

public class IssueDoesNotExistException extends Exception {

    private static final long serialVersionUID = 8976171777111241L;

    private long issueId;

    public IssueDoesNotExistException(final long issueId) {
        super("Issue " + issueId + " does not exist");

        this.issueId = issueId;
    }
}
