package tv.belsario.utils;

import java.util.Locale;

public class StringUtils {

    /**
     * At most the first n characters of s; null stays null.
     */
    public static String subString(String s, int n) {
        if (null == s || s.length() <= n) {
            return s;
        }
        return s.substring(0, n);
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour up.
     */
    public static String getDisplayTimeText(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
