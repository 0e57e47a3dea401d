/*
 * Lets callers change a log4j logger's level for a while: pushLevel saves the current level and
 * sets a new one, and popLevel restores the last saved one.
 */
package com.syverix.dataplane;

import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogLevelStack {
    private final Logger logger;
    private final Stack<Level> levels;

    public LogLevelStack(Logger logger) {
        this.logger = logger;
        levels = new Stack<Level>();
    }

    public synchronized void pushLevel(Level level) {
        if (logger == null)
            return;
        levels.push(logger.getLevel());
        logger.setLevel(level);
    }

    public synchronized void popLevel() {
        if (logger == null)
            return;
        // A pop with no matching push throws EmptyStackException.
        Level oldLevel = levels.pop();
        logger.setLevel(oldLevel);
    }
}
