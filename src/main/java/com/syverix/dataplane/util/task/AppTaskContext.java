/*
 * Identifies one kind of background task by an integer type plus an optional name, for use as a
 * Jira TaskContext. equals compares only the type. hashCode also mixes in the name, and toString
 * turns the type into a readable label.
 */
package com.syverix.dataplane.util.task;

import com.atlassian.jira.task.TaskContext;

public class AppTaskContext implements TaskContext {

    private static final long serialVersionUID = 366717171231L;

    private int taskType;
    private String taskName;

    public AppTaskContext(int type)
    {
        this(type, null);
    }

    public AppTaskContext(int type, String name)
    {
        taskType = type;
        taskName = name;
    }

    /**
     * Always returns an empty string, whatever id is passed.
     */
    public String buildProgressURL(Long aLong) {
        return "";
    }

    @Override
    public int hashCode()
    {
        // For example, type 6 with a null name hashes to 31 * 6 + 0 = 186.
        return 31 * taskType + (taskName != null ? taskName.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AppTaskContext))
        {
            return false;
        }

        // A task context is unique to the taskType
        return this.taskType == ((AppTaskContext)obj).taskType;
    }

    @Override
    public String toString()
    {
        switch(taskType)
        {
            case 0:
                return "History Calculator Task";

            case 1:
                return "Date Table Creation Task";

            case 2:
                return "Date Table Extension Task";

            case 3:
                return "History Event Processor Task";

            case 4:
                return  "Indexer Manager Event Processor Task";

            case 5:
                return  "History Extender Task";

            case 6:
                // Type 6 is the only label that includes the name; a null name gives "Drilldown
                // Task ()".
                return "Drilldown Task (" + (taskName != null ? taskName : "") + ")";

            default:
                // Any type outside 0 to 6 is shown by its number, for example "Unknown (9)".
                return "Unknown (" + taskType + ")";
        }
    }
}
