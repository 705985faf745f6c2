/*
 * Splits strings on literal separators, trimming each piece.
 */
package zensavio;

import java.util.regex.Pattern;

public class U {

    /**
     * Splits s at each sep, taken literally, and trims every piece, so "year, month" gives
     * "year" and "month".
     */
    public static String[] split(String s, String sep) {
        // Quoting keeps regex characters in sep, such as '.' or '|', literal.
        String[] r = s.split(Pattern.quote(sep));
        for (int i = 0; i < r.length; i++) {
            r[i] = r[i].trim();
        }
        return r;
    }
}
