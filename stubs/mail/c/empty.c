/*
 * Stands in for the two C++ runtimes that SyncService loads before the mail engine, libgnustl_shared.so and
 * libc++_shared.so (the Android NDK's). The engine's replacement (nplmail.c) is plain C and needs neither, so the
 * build makes both libraries from this empty unit: they exist only for System.loadLibrary to find.
 */
