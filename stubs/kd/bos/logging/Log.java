/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.logging;

/**
 * A logger; "{}" in a message is filled with the arguments in order.
 */
public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String format, Object... args);
}
