package com.valnonix.slim.mail.utils;

public class LogTag {
    private static final String LOG_TAG = "SlimMail";

    /**
     * The logger name shared by the mail views.
     */
    public static String getLogTag() {
        return LOG_TAG;
    }
}
