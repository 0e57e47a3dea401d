/*
 * Lists every request and internal notification the indexer event processor can receive, each with
 * a display label and an integer code. fromValue rebuilds a constant from its code, for example
 * after an event has been stored as a number, and toString gives the label. Codes run without gaps
 * from 0 to 16 and are matched by hand in fromValue, so a new constant needs both a new unused
 * code and a matching case there, or fromValue will reject its code.
 */
package com.syverix.dataplane.indexer;

public enum IndexerEventType {
    STARTUP("Startup", 0),
    PRODUCT_SHUTDOWN("Product Shutdown", 1),
    BUILD_ALL("Build All", 2),
    DELETE_ALL("Delete All", 3),
    STOP_INDEXER("Stop Indexer", 4),
    EXTEND_DATE_TABLE("Extend Date Table", 5),
    EXTEND_HISTORY_INDEX("Extend History Index", 6),

    // Debugging
    BUILD_HISTORY_ONLY("Build History Only", 7),
    INCREMENTALLY_BUILD_HISTORY_ONLY("Incrementally Build History Only", 8),
    BUILD_DATE_ONLY("Build Date Only", 9),

    //Internal messages
    NOTIFY_HISTORY_INITIAL_BUILD_COMPLETE("Notify History Initial Build Complete", 10),
    NOTIFY_DATE_TABLE_INITIAL_BUILD_COMPLETE("Notify Date Table Initial Build Complete", 11),
    NOTIFY_HISTORY_TABLE_EXTENSION_COMPLETE("Notify History Table Extension Complete", 12),
    NOTIFY_DATE_TABLE_EXTENSION_COMPLETE("Notify Date Table Extension Complete", 13),
    NOTIFY_HISTORY_TABLE_PROGRESS("Notify History Table Progress", 14),
    RECEIVED_FAILOVER("Received failover", 15),
    NOTIFY_HISTORY_TABLE_EXTENSION_PROGRESS("Notify History Table Extension Progress", 16);;


    /**
     * Label with spaces, returned by toString.
     */
    private String stringVal;

    /**
     * Numeric code that fromValue maps back; the switch keeps it unique across constants.
     */
    private int value;


    private IndexerEventType(String stringVal, int value) {
        this.stringVal=stringVal;
        this.value= value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Example: 15 gives RECEIVED_FAILOVER; any value outside 0 to 16 throws
     * IllegalArgumentException naming the bad value.
     */
    public static IndexerEventType fromValue(int value) {
        switch (value) {
            case 0:
                return IndexerEventType.STARTUP;
            case 1:
                return IndexerEventType.PRODUCT_SHUTDOWN;
            case 2:
                return IndexerEventType.BUILD_ALL;
            case 3:
                return IndexerEventType.DELETE_ALL;
            case 4:
                return IndexerEventType.STOP_INDEXER;
            case 5:
                return IndexerEventType.EXTEND_DATE_TABLE;
            case 6:
                return IndexerEventType.EXTEND_HISTORY_INDEX;
            case 7:
                return IndexerEventType.BUILD_HISTORY_ONLY;
            case 8:
                return IndexerEventType.INCREMENTALLY_BUILD_HISTORY_ONLY;
            case 9:
                return IndexerEventType.BUILD_DATE_ONLY;
            case 10:
                return IndexerEventType.NOTIFY_HISTORY_INITIAL_BUILD_COMPLETE;
            case 11:
                return IndexerEventType.NOTIFY_DATE_TABLE_INITIAL_BUILD_COMPLETE;
            case 12:
                return IndexerEventType.NOTIFY_HISTORY_TABLE_EXTENSION_COMPLETE;
            case 13:
                return IndexerEventType.NOTIFY_DATE_TABLE_EXTENSION_COMPLETE;
            case 14:
                return IndexerEventType.NOTIFY_HISTORY_TABLE_PROGRESS;
            case 15:
                return IndexerEventType.RECEIVED_FAILOVER;
            case 16:
                return IndexerEventType.NOTIFY_HISTORY_TABLE_EXTENSION_PROGRESS;
            default:
                throw new IllegalArgumentException("Invalid IndexerEventType: " + value);
        }
    }

    /**
     * Returns a label such as "Build All", which valueOf(String) would not accept, since that
     * method matches only constant names like BUILD_ALL.
     */
    public String toString(){
        return this.stringVal;
    }

}
