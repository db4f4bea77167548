/*
 * Regex checks for number-shaped strings and zero-padding of an int to a fixed width; each check
 * returns false for null.
 */
package kd.eafc.store.common;

import java.math.BigInteger;

public class StringUtil {
    /**
     * 判断字符串是否为数字
     */
    public static boolean isNumeric(String str) {
        // Unsigned digits with an optional fraction: "12.5" passes, "-1" and ".5" fail.
        return str != null && str.matches("^[0-9]+(\\.[0-9]+)?$");
    }

    public static boolean isLong(String str) {
        return str != null && str.matches("^-?[0-9]+");
    }

    public static boolean isInteger(String str) {
        // Rejects leading zeros: "0" passes, "007" fails.
        return str != null && str.matches("^-?(0|[1-9]\\d*)$");
    }

    public static String getFixedNumber(int num,int len){
        if (String.valueOf(num).length() > len) {
            return null;
        }
        // getFixedNumber(42, 5) gives "00042"; when the digits, including a minus sign, exceed
        // len, null is returned.
        return String.format("%0" + String.valueOf(len) + "d", BigInteger.valueOf(num));
    }
}
