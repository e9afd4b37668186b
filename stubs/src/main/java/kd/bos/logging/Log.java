/*
 * Stand-in of the platform's log.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);
}
