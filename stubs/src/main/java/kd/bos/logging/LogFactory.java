/*
 * Stand-in of the platform's log factory: messages go to the console, {} filled from the arguments.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            // Debug messages are dropped here, while the platform's log writes them when debug is
            // on.
            @Override
            public void debug(String message) {
            }

            @Override
            public void info(String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.out.println("INFO " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                error(message + " " + t);
            }
        };
    }
}
