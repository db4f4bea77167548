package kd.eafc.common.util;

/**
 * Text checks shared by the archive plug-ins.
 */
public final class StringUtil {

    /**
     * True for null, empty text or text of white space only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * True when the value is not null and its text is not empty.
     */
    public static boolean isNotEmpty(Object obj) {
        return obj != null && !obj.toString().isEmpty();
    }
}
