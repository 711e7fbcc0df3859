/*
 * Emptiness test for any CharSequence, with null counted as empty.
 */
package util;

public class TextUtil {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
