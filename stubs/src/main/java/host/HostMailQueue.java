// Stand-in for the host (Jira): the queue of mails sent in the background.
package host;

import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the mails added until the buffer is sent: {@link #sendBuffer()} sends each queued item
 * once, in the order added; an item that fails is logged and dropped.
 */
public class HostMailQueue implements MailQueue {
    private static final Logger log = LoggerFactory.getLogger(HostMailQueue.class);
    private final List<SingleMailQueueItem> items = new ArrayList<>();

    @Override
    public synchronized void addItem(SingleMailQueueItem item) {
        items.add(item);
    }

    @Override
    public void sendBuffer() {
        List<SingleMailQueueItem> sending;
        synchronized (this) {
            sending = new ArrayList<>(items);
            items.clear();
        }
        for (SingleMailQueueItem item : sending) {
            try {
                item.send();
            } catch (RuntimeException e) {
                // Unlike Jira's queue, a failed item is not kept for a later resend.
                log.error("Could not send the queued mail to " + item.getEmail().getTo(), e);
            }
        }
    }
}
