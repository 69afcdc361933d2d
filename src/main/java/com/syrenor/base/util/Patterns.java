package com.syrenor.base.util;

import java.util.regex.Pattern;

public class Patterns {

    /** Web addresses in text, with or without a scheme (the platform's pattern). */
    public static final Pattern WEB_URL = android.util.Patterns.WEB_URL;
}
