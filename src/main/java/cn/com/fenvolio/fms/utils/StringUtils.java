/*
 * Blank test treating null, empty, whitespace-only and the literal text "null" as blank.
 */
package cn.com.fenvolio.fms.utils;

public class StringUtils {
    public static boolean isNoneOrBlank(String str) {
        if (str == null || "".equals(str) || "null".equals(str)
                || str.length() == 0 || str.trim().length() == 0) {
            return true;
        }
        return false;
    }
}
