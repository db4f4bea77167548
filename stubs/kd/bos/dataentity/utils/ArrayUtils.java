/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtils {
    /** A new array of the elements of both (the runtime type of the first array's). */
    public static <T> T[] addAll(T[] first, T[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
