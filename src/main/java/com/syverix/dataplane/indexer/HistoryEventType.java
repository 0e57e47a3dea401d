/*
 * Maps each kind of history event to a readable name and a fixed integer code. fromValue turns a
 * code back into its constant, and toString returns the readable name.
 */
package com.syverix.dataplane.indexer;

public enum HistoryEventType {
    EVENT_ISSUE_CREATED("EventIssueCreated", 0),
    EVENT_ISSUE_UPDATED("EventIssueUpdated", 1),
    EVENT_ISSUE_DELETED("EventIssueDeleted", 2),
    EVENT_ISSUE_REBUILD("EventIssueRebuild", 3),
    PRODUCT_SHUTDOWN("ProductShutdown", 4),
    PROCESS_POSTPROCESS_QUEUE("ProcessPostprocessQueue", 5);

    private int value;
    private String stringRep;

    private HistoryEventType(String stringRep, int value) {
        this.stringRep = stringRep;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the camel-case name, such as "EventIssueCreated", instead of the constant name that
     * name() still returns.
     */
    public String toString() {
        return stringRep;
    }

    /**
     * Only codes 0 to 5 resolve, so 4 gives PRODUCT_SHUTDOWN, while 6 or -1 throw
     * IllegalArgumentException.
     */
    public static HistoryEventType fromValue(int value) {
        switch(value)
        {
        case(0): return EVENT_ISSUE_CREATED;
        case(1): return EVENT_ISSUE_UPDATED;
        case(2): return EVENT_ISSUE_DELETED;
        case(3): return EVENT_ISSUE_REBUILD;
        case(4): return PRODUCT_SHUTDOWN;
        case(5): return PROCESS_POSTPROCESS_QUEUE;
        default: throw new IllegalArgumentException("Invalid HistoryEventType: " + value);
        }
    }
}
