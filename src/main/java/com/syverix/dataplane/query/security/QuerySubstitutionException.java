/*
 * Checked exception for failed query substitution, holding a message and optionally the exception
 * that caused it.
 */
package com.syverix.dataplane.query.security;

public class QuerySubstitutionException extends Exception {
    private static final long serialVersionUID = 988127374123412L;

    public QuerySubstitutionException(String s) {
        super(s);
    }

    public QuerySubstitutionException(String s, Exception e) {
        super(s, e);
    }
}
