// Stand-in of the form platform (host), written for this project.
package kd.bos.logging;

public class LogFactory {

    /**
     * Prints to standard error; the platform logger uses its configured log.
     */
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[info] " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("[error] " + type.getSimpleName() + ": " + message + " " + t);
            }

            @Override
            public void error(String message) {
                System.err.println("[error] " + type.getSimpleName() + ": " + message);
            }
        };
    }
}
