package com.syravel.down.webdata.bean.facebook;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facebook's mobile pages put image addresses into CSS (background: url('...')), where ':' '='
 * '&' and other characters are written as CSS escapes such as "\3a " or "\26 ".
 */
public class UrlFacebookUtil {
    private static final Pattern CSS_ESCAPE = Pattern.compile("\\\\([0-9a-fA-F]{1,6}) ?");

    /** Turns the CSS escapes of an image address back into characters. */
    public static String facebookImgURL(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = CSS_ESCAPE.matcher(url);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1), 16)))));
        }
        m.appendTail(sb);
        return sb.toString().replace("\\/", "/");
    }
}
