package com.download.ytb.search;

/**
 * Decodes the \\uXXXX escapes the suggestion service writes for non-ASCII characters.
 */
public class UicodeBackslashUtil {

    /** Every well-formed \\uXXXX becomes its character; all other text, and a null, is returned as it is. */
    public static String unicodeToCn(String str) {
        if (str == null || str.indexOf("\\u") < 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
                try {
                    sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            sb.append(str.charAt(i++));
        }
        return sb.toString();
    }
}
