/*
 * Tracks one report request across the queries it runs. begin and end count active queries under a
 * lock. The first begin binds the state to the ReportRequestStateManager, and the end that brings
 * the count to zero unbinds it, so calls must be paired. Running statements added here can be
 * cancelled together, and the cancelled flag is volatile so other threads see changes. compareTo
 * orders by request key only, while equals and hashCode compare the changing fields.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportRequestStateManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of a report request, identified by its request key.  It keeps track of the running statements so they
 * can be cancelled, and binds itself to the {@link ReportRequestStateManager} while queries are active.
 */
public class ReportRequestState implements Comparable {
    private final static Logger log = LoggerFactory.getLogger(ReportRequestState.class);

    private ReportRequestStateManager stateManager;
    /**
     * Number of begin calls not yet matched by end; changed only while holding activeLock.
     */
    private Integer activeCount;
    private final Object activeLock = new Object();
    /**
     * A concurrent sorted set, so statements can be added and removed while another thread
     * cancels; RunningStatement must be Comparable for the set to accept it.
     */
    private final ConcurrentSkipListSet<RunningStatement> runningStatements = new ConcurrentSkipListSet<RunningStatement>();
    private volatile Boolean cancelled;
    private boolean background;
    private HttpSession session;
    private String requestKey;
    /**
     * Starts with the constructor's value; when it is true, the first begin does not bind again.
     */
    private Boolean registered;

    public ReportRequestState(ReportRequestStateManager stateManager, HttpSession session, boolean background, String requestKey, Boolean registered) {
        this.stateManager = stateManager;
        activeCount = 0;
        cancelled = false;
        this.session = session;
        this.background = background;
        this.requestKey = requestKey;
        this.registered = registered;
    }

    /**
     * Binding happens under the lock, so two threads calling begin at once bind only once.
     */
    public void begin() {
        log.debug("Begin query for " + requestKey + ": now " + (activeCount + 1));

        synchronized (activeLock) {
            activeCount = activeCount + 1;

            if (!registered) {
                stateManager.bindRequestState(this);
                registered = true;
            }
        }
    }

    /**
     * Each end must match an earlier begin. At zero the state is unbound and registered is reset,
     * so a later begin binds it again.
     */
    public void end() {
        log.debug("End query for " + requestKey + ": now " + (activeCount - 1));

        synchronized (activeLock) {
            activeCount = activeCount - 1;

            if (activeCount == 0) {
                stateManager.unbindRequestState(this);
                registered = false;
            }
        }
    }

    /**
     * Keeps track of a running statement so that it can be cancelled.
     *
     * @param x the statement to be tracked
     */
    public void addStatement(RunningStatement x) {
        runningStatements.add(x);
    }

    public void removeStatement(RunningStatement x) {
        runningStatements.remove(x);
    }

    /**
     * Copying into an ArrayList gives a fixed list to walk while statements may be removed
     * concurrently. A failed cancel is logged and the rest are still cancelled, and the result is
     * false if any failed. The cancelled flag is not changed here.
     */
    public boolean cancelStatements() {
        boolean allOk = true;

        // Iterate over a snapshot of the tracked statements

        for (RunningStatement runningStatement : new ArrayList<RunningStatement>(runningStatements)) {
            log.debug("Asking the QueryRunner for " + runningStatement.getLabel() + " to cancel the request");

            try {
                runningStatement.cancel();
            } catch (SQLException e) {
                log.error("Could not cancel running statement", e);

                allOk = false;
            }
        }

        return allOk;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    /**
     * Treats null as not cancelled, while getCancelled returns the Boolean as it is.
     */
    public boolean isCanceled() {
        return Boolean.TRUE.equals(cancelled);
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public HttpSession getSession() {
        return session;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    public boolean isBackground() {
        return background;
    }

    @Override
    public String toString() {
        return "ReportRequestState(" + requestKey + ")";
    }

    /**
     * Orders by request key only, so two states with the same key compare as 0 even when equals
     * finds them different.
     */
    public int compareKeys(ReportRequestState x) {
        return requestKey.compareTo(x.requestKey);
    }

    /**
     * Compares the active count, both flags, the running statements, the session and the key;
     * background and stateManager are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReportRequestState that = (ReportRequestState) o;

        if (registered != null ? !registered.equals(that.registered) : that.registered != null) return false;
        if (cancelled != null ? !cancelled.equals(that.cancelled) : that.cancelled != null) return false;
        if (activeCount != null ? !activeCount.equals(that.activeCount) : that.activeCount != null) return false;
        if (runningStatements != null ? !runningStatements.equals(that.runningStatements) : that.runningStatements != null)
            return false;
        if (session != null ? !session.equals(that.session) : that.session != null) return false;
        if (requestKey != null ? !requestKey.equals(that.requestKey) : that.requestKey != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (activeCount != null ? activeCount.hashCode() : 0);
        result = 31 * result + (runningStatements != null ? runningStatements.hashCode() : 0);
        result = 31 * result + (cancelled != null ? cancelled.hashCode() : 0);
        result = 31 * result + (session != null ? session.hashCode() : 0);
        result = 31 * result + (requestKey != null ? requestKey.hashCode() : 0);
        result = 31 * result + (registered != null ? registered.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object x) {
        return compareKeys((ReportRequestState) x);
    }
}
