/*
 * Checked exception with no members; only its type carries meaning.
 */
package com.syverix.dataplane.indexer;

public class InvalidIssueStateMapException extends Exception {
}
