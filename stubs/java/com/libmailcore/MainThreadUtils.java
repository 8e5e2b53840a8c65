// Stand-in for MailCore2's com.libmailcore.MainThreadUtils (its Android binding is built from
// source; no registry serves it). SyncService only creates the singleton before loading the
// native library.
package com.libmailcore;

public class MainThreadUtils {
    private static MainThreadUtils singleton;

    private MainThreadUtils() {
    }

    public static synchronized MainThreadUtils singleton() {
        if (singleton == null) {
            singleton = new MainThreadUtils();
        }
        return singleton;
    }
}
