// Stand-in for the host's API (Jira): a sprint of a Jira Software board.
package com.atlassian.greenhopper.service.sprint;

import org.joda.time.DateTime;

public class Sprint {
    /** A sprint is future until started, active until closed. */
    public enum State {
        FUTURE, ACTIVE, CLOSED
    }

    private final Long id;
    private final Long rapidViewId;
    private final State state;
    private final String name;
    private final DateTime startDate;
    private final DateTime endDate;
    private final DateTime completeDate;
    private final Long sequence;

    public Sprint(Long id, Long rapidViewId, State state, String name, DateTime startDate, DateTime endDate, DateTime completeDate,
            Long sequence) {
        this.id = id;
        this.rapidViewId = rapidViewId;
        this.state = state;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.completeDate = completeDate;
        this.sequence = sequence;
    }

    public Long getId() {
        return id;
    }

    public Long getRapidViewId() {
        return rapidViewId;
    }

    public State getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public DateTime getCompleteDate() {
        return completeDate;
    }

    public Long getSequence() {
        return sequence;
    }
}
