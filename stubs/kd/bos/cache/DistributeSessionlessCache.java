/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.cache;

/**
 * A cache shared by all sessions (an in-memory map in the stand-in).
 */
public interface DistributeSessionlessCache {
    <T> T get(String key);

    /** Puts a value that expires after the given seconds. */
    <T> void put(String key, T value, int timeoutSeconds);

    /** Adds to the number kept under the key (0 when absent) and returns the new number. */
    long incrBy(String key, long amount);

    void expireAfter(String key, int seconds);
}
