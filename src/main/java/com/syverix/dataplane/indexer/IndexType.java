/*
 * Three-valued enum with only its constants: no fields, codes or methods.
 */
package com.syverix.dataplane.indexer;

public enum IndexType {
    NONE,
    PRIMARY,
    INDEXED;
}
