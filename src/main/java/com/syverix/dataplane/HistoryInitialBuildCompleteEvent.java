/*
 * Indexer event announcing that the initial history build finished, carrying a success flag and
 * the HistoryCalculatorMessage list it produced.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.HistoryCalculatorMessage;
import com.syverix.dataplane.indexer.IndexerEventType;

import java.util.List;

public class HistoryInitialBuildCompleteEvent extends IndexerEvent
{
    private List<HistoryCalculatorMessage> messages;

    public HistoryInitialBuildCompleteEvent(Boolean isSuccess,
                                            List<HistoryCalculatorMessage> messages)
    {
        super(IndexerEventType.NOTIFY_HISTORY_INITIAL_BUILD_COMPLETE, isSuccess);
        this.messages = messages;
    }

    public List<HistoryCalculatorMessage> getMessages()
    {
        return messages;
    }

    @Override
    public String toString()
    {
        // Yields the event type, the superclass's isEnabled() flag and the message count, e.g.
        // TYPE(true, # messages=3).
        StringBuilder sb = new StringBuilder();
        sb.append(getType().toString());
        sb.append("(");
        sb.append(isEnabled());
        sb.append(", # messages=");
        sb.append(messages.size());
        sb.append(")");
        return sb.toString();
    }
}
