/*
 * Stand-in of the acknowledgement of queue messages; it keeps the ids acknowledged.
 */
package kd.bos.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageAcker {

    private final List<String> acked = new CopyOnWriteArrayList<>();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public List<String> getAcked() {
        return acked;
    }
}
