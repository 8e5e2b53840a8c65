/*
 * Starts the native mail core. The first call builds the singleton, whose constructor passes the
 * app-private NPL directory to native Initialize; then the path of log.txt under external storage,
 * in <package>/logs/NPL, goes to native InitLog.
 */
package com.valnonix.slim.mail.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SlimMail {

    private static SlimMail instance = null;

    public static final String NPL_DIR_NAME = "NPL";

    public static void initialize(Context context) {
        File rootDir = context.getDir(NPL_DIR_NAME, Context.MODE_PRIVATE);
        String rootDirPath = rootDir.getAbsolutePath();

        File logDir = new File(String.format("%s/%s/logs/%s", Environment.getExternalStorageDirectory(),
                context.getPackageName(), NPL_DIR_NAME));
        logDir.mkdirs();
        String logFilePath = logDir.getAbsolutePath()
                .concat(File.separator)
                .concat("log.txt");

        // Initialize runs inside the constructor, before InitLog; a repeat call keeps the first
        // root directory but sets the log path again.
        SlimMail.getInstance(rootDirPath).InitLog(logFilePath);
    }

    private native int Initialize(String rootDir);

    private native int InitLog(String str);

    private static SlimMail getInstance(String rootDir) {
        if (instance == null) {
            instance = new SlimMail(rootDir);
        }
        return instance;
    }

    private SlimMail(String rootDirPath) {
        Initialize(rootDirPath);
    }
}
