/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Loggers writing through java.util.logging.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(format(format, args));
            }

            @Override
            public void error(String format, Object... args) {
                logger.severe(format(format, args));
            }
        };
    }

    /** Fills "{}" placeholders in order. */
    private static String format(String format, Object... args) {
        if (format == null || args == null) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
