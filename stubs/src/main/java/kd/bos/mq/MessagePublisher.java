/*
 * Stand-in of a queue publisher.
 */
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);
}
