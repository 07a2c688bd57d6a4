/* Stand-in for the host platform: hands out loggers that write to standard error. */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return (message, error) -> {
            System.err.println("ERROR " + type.getName() + " - " + message);
            error.printStackTrace();
        };
    }
}
