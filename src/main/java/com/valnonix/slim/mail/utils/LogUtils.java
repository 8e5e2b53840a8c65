package com.valnonix.slim.mail.utils;

import org.slf4j.LoggerFactory;

/**
 * printf-style logging for the mail views, written through slf4j under the given tag.
 */
public class LogUtils {

    public static void i(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).info(String.format(format, args));
    }
}
