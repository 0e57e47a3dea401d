/*
 * Four fixed sort-type instances built on PseudoEnum, with values 0 to 3.
 */
package com.syverix.dataplane.util;

import java.io.InvalidObjectException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServerSortType extends PseudoEnum {
    public static ServerSortType INTEGER    = new ServerSortType(0, "INTEGER");
    public static ServerSortType ISSUE_KEY  = new ServerSortType(1, "ISSUE_KEY");
    public static ServerSortType STRING     = new ServerSortType(2, "STRING");
    public static ServerSortType FLOAT      = new ServerSortType(3, "FLOAT");
    
    /**
     * Package-private, so new instances can only be created from within this package.
     */
    ServerSortType(int value, String name) {
        super(value, name);
    }
    
    /**
     * Maps the stored value back to the matching static instance, so value 2 yields STRING; any
     * other value throws InvalidObjectException.
     */
    public Object readResolve() throws InvalidObjectException {
        switch(getValue()) {
        case 0: return INTEGER;
        case 1: return ISSUE_KEY;
        case 2: return STRING;
        case 3: return FLOAT;
        }
        throw new InvalidObjectException("Unexpected serialized value: " + this.getValue());
    }
}
