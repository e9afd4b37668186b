/*
 * Stand-in of the platform's message queue, in process. The queue settings (every
 * mq-queues.properties on the class path, "queue = consumer class") bind a queue to its consumer;
 * a published message is handed to that consumer's onMessage on the queue's own thread, one message
 * after another, with a MessageAcker.
 */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MQFactory {

    private static final Map<String, ExecutorService> QUEUES = new ConcurrentHashMap<>();
    private static final MessageAcker ACKER = new MessageAcker();

    public static MessagePublisher createPublisher(String queue) {
        MessageConsumer consumer = consumerOf(queue);
        ExecutorService worker = QUEUES.computeIfAbsent(queue, key -> Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "mq-" + key);
            thread.setDaemon(true);
            return thread;
        }));
        return message -> worker.execute(() -> consumer.onMessage(message, UUID.randomUUID().toString(), false, ACKER));
    }

    private static MessageConsumer consumerOf(String queue) {
        try {
            Enumeration<URL> settings = MQFactory.class.getClassLoader().getResources("mq-queues.properties");
            while (settings.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = settings.nextElement().openStream()) {
                    properties.load(in);
                }
                if (properties.getProperty(queue) != null) {
                    return (MessageConsumer) Class.forName(properties.getProperty(queue).trim())
                            .getDeclaredConstructor().newInstance();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind queue " + queue, e);
        }
        throw new IllegalStateException("no consumer bound to queue " + queue);
    }
}
