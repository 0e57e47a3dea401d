/*
 * Mutable holder for a start and an end date. The no-argument constructor leaves both null, so
 * they must be set through the setters before they are read.
 */
package com.syverix.dataplane;

import java.util.Date;

class DateRange {

    private Date start;
    private Date end;

    DateRange() {
        this(null, null);
    }

    DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
