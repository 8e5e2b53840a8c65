/*
 * Fans native mail-core notifications out to six listener groups: account checks, folder sync,
 * mail sync, body retrieval, attachment retrieval and sending. One eagerly built instance loads
 * the native libraries and starts a background handler thread. Callers register listeners on it.
 * handleNativeNotification picks a group from the notification's type, or from its command type
 * for errors, and the matching broadcast method posts one task that calls each listener in that
 * group on the handler thread.
 */
package com.valnonix.slim.mail.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.valnonix.slim.mail.core.listeners.CheckAccountNotificationListener;
import com.valnonix.slim.mail.core.listeners.RetrieveAttachmentNotificationListener;
import com.valnonix.slim.mail.core.listeners.RetrieveBodyNotificationListener;
import com.valnonix.slim.mail.core.listeners.SendMailNotificationListener;
import com.valnonix.slim.mail.core.listeners.SyncFolderNotificationListener;
import com.valnonix.slim.mail.core.listeners.SyncMailNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.libmailcore.MainThreadUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class SyncService {
    /**
     * Built when the class first loads, so the first touch of SyncService runs the constructor and
     * its library loading; a failed load surfaces there as a class initialization error.
     */
    private static SyncService instance = new SyncService();
    /**
     * Bound to the looper of the thread started in the constructor; each broadcast runs through
     * it, so callbacks run one at a time, in posting order, on that thread rather than the
     * caller's or the main thread.
     */
    private final Handler handler;
    /**
     * add never checks for duplicates, so a listener registered twice is called twice per
     * notification, and one unregister call removes only one of those entries.
     */
    private CopyOnWriteArrayList<CheckAccountNotificationListener> checkAccountNotificationListeners;

    private CopyOnWriteArrayList<SyncMailNotificationListener> syncMailNotificationListeners;

    private CopyOnWriteArrayList<SyncFolderNotificationListener> syncFolderNotificationListeners;

    private CopyOnWriteArrayList<RetrieveAttachmentNotificationListener> retrieveAttachmentNotificationListeners;

    private CopyOnWriteArrayList<RetrieveBodyNotificationListener> retrieveBodyNotificationListeners;
    private CopyOnWriteArrayList<SendMailNotificationListener> sendMailNotificationListeners;


    private SyncService() {
        checkAccountNotificationListeners = new CopyOnWriteArrayList<>();
        syncMailNotificationListeners = new CopyOnWriteArrayList<>();
        syncFolderNotificationListeners = new CopyOnWriteArrayList<>();
        retrieveAttachmentNotificationListeners = new CopyOnWriteArrayList<>();
        retrieveBodyNotificationListeners = new CopyOnWriteArrayList<>();
        sendMailNotificationListeners = new CopyOnWriteArrayList<SendMailNotificationListener>();
        // The C++ runtimes load first and NplMail last, with the libmailcore main-thread helper
        // created in between; loadLibrary throws UnsatisfiedLinkError if a library cannot be
        // found.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("c++_shared");
        MainThreadUtils.singleton();
        System.loadLibrary("NplMail");
        // The thread is started and never quit, so it lasts as long as the process; getLooper is
        // called only after start, because before start it has no looper to return.
        HandlerThread handlerThread = new HandlerThread("SyncService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public native int Initialize();

    public native int Finalize();

    public static SyncService getInstance() {
        return instance;
    }

    /**
     * Register and unregister calls may come from any thread; a change made during a broadcast
     * takes effect from the next broadcast, because the running loop walks the list as it stood
     * when the loop began.
     */
    public void registerCheckAccountNotificationListener(CheckAccountNotificationListener listener) {
        checkAccountNotificationListeners.add(listener);
    }

    public void unregisterCheckAccountNotificationListener(CheckAccountNotificationListener listener) {
        checkAccountNotificationListeners.remove(listener);
    }

    //Folder Sync
    public void registerFolderNotificationListener(SyncFolderNotificationListener listener) {
        syncFolderNotificationListeners.add(listener);
    }

    public void unregisterFolderNotificationListener(SyncFolderNotificationListener listener) {
        syncFolderNotificationListeners.remove(listener);
    }

    //Mail Sync
    public void registerMailNotificationListener(SyncMailNotificationListener listener) {
        syncMailNotificationListeners.add(listener);
    }

    public void unregisterMailNotificationListener(SyncMailNotificationListener listener) {
        syncMailNotificationListeners.remove(listener);
    }

    // body sync
    public void registerBodyNotificationListener(RetrieveBodyNotificationListener listener) {
        retrieveBodyNotificationListeners.add(listener);
    }

    public void unregisterBodyNotificationListener(RetrieveBodyNotificationListener listener) {
        retrieveBodyNotificationListeners.remove(listener);
    }

    //Attachment Sync
    public void registerAttachmentNotificationListener(RetrieveAttachmentNotificationListener listener) {
        retrieveAttachmentNotificationListeners.add(listener);
    }

    public void unregisterAttachmentNotificationListener(RetrieveAttachmentNotificationListener listener) {
        retrieveAttachmentNotificationListeners.remove(listener);
    }

    public void registerSendMailNotificationListener(SendMailNotificationListener sendMailNotificationListener) {
        sendMailNotificationListeners.add(sendMailNotificationListener);
    }

    public void unregisterSendMailNotificationListener(SendMailNotificationListener sendMailNotificationListener) {
        sendMailNotificationListeners.remove(sendMailNotificationListener);
    }

    /**
     * Posting instead of calling directly lets the caller return at once; every listener gets the
     * same notification object, so if it is mutable, a change one listener makes is seen by those
     * after it.
     */
    private void broadcastCheckAccountNotification(final ObjectNotification notification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each list is copied on write, so callbacks and other threads may register or
                // unregister listeners while a broadcast runs over it.
                for (CheckAccountNotificationListener listener : checkAccountNotificationListeners) {
                    listener.handleCheckAccountNotification(notification);
                }
            }
        });
    }

    /**
     * Reached for folder add, delete and update events and for errors from folder fetching.
     */
    private void broadcastSyncFolderNotification(final ObjectNotification notification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFolderNotificationListener listener : syncFolderNotificationListeners) {
                    listener.handleSyncFolderNotification(notification);
                }
            }
        });
    }

    /**
     * Reached for mail add, delete, update, copy, move, read and star events, and for errors from
     * the eight mail command types routed in handleNativeNotification.
     */
    private void broadcastSyncMailNotification(final ObjectNotification notification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncMailNotificationListener listener : syncMailNotificationListeners) {
                    listener.handleSyncMailNotification(notification);
                }
            }
        });
    }

    /**
     * Reached for Body_Sync events and for FetchBody errors.
     */
    private void broadcastRetrieveBodyNotification(final ObjectNotification notification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RetrieveBodyNotificationListener listener : retrieveBodyNotificationListeners) {
                    listener.handleRetrieveBodyNotification(notification);
                }
            }
        });
    }

    /**
     * Reached for Attachment_Sync events and for FetchAttachment errors.
     */
    private void broadcastRetrieveAttachmentNotification(final ObjectNotification notification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RetrieveAttachmentNotificationListener listener : retrieveAttachmentNotificationListeners) {
                    listener.handleRetrieveAttachmentNotification(notification);
                }
            }
        });
    }


    /**
     * Reached for SendMail events and for SendMail command errors.
     */
    private void broadcastSendMailNotification(final ObjectNotification notification) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SendMailNotificationListener listener : sendMailNotificationListeners) {
                    listener.handleSendMailNotification(notification);
                }
            }
        });
    }

    /**
     * Routes in two levels, so a failed command reaches the same group as that command's results:
     * an Error carrying CommandType_FetchBody goes to the body listeners, just as a Body_Sync
     * event does. Types and command types not listed reach a default and are dropped with no
     * listener called. Each case only posts, so this returns before any listener runs.
     */
    private void handleNativeNotification(ObjectNotification notification) {
        switch (notification.getType()) {
            case ObjectNotification.Error:
                // notifications of type 1 are dispatched by their command type
                switch (notification.getCommandType()) {
                    // Receive and send checks share one listener group; listeners can read the
                    // command type to tell them apart.
                    case ObjectNotification.CommandType_CheckAccount_Recv:
                    case ObjectNotification.CommandType_CheckAccount_Send:
                        broadcastCheckAccountNotification(notification);
                        break;
                    case ObjectNotification.CommandType_FetchFolders:
                        broadcastSyncFolderNotification(notification);
                        break;
                    case ObjectNotification.CommandType_FetchMails:
                    case ObjectNotification.CommandType_DeleteMail:
                    case ObjectNotification.CommandType_ReadMail:
                    case ObjectNotification.CommandType_StarMail:
                    case ObjectNotification.CommandType_CopyMail:
                    case ObjectNotification.CommandType_MoveMail:
                    case ObjectNotification.CommandType_WatchMails:
                    case ObjectNotification.CommandType_UpdateMail:
                        broadcastSyncMailNotification(notification);
                        break;
                    case ObjectNotification.CommandType_FetchBody:
                        broadcastRetrieveBodyNotification(notification);
                        break;
                    case ObjectNotification.CommandType_FetchAttachment:
                        broadcastRetrieveAttachmentNotification(notification);
                        break;
                    case ObjectNotification.CommandType_SendMail:
                        broadcastSendMailNotification(notification);
                        break;
                    default:
                        break;
                }
                break;
            case ObjectNotification.Folder_Add:
            case ObjectNotification.Folder_Delete:
            case ObjectNotification.Folder_Update:
                broadcastSyncFolderNotification(notification);
                break;
            case ObjectNotification.Mail_Add:
            case ObjectNotification.Mail_Delete:
            case ObjectNotification.Mail_Update:
            case ObjectNotification.CopyMail:
            case ObjectNotification.MoveMail:
            case ObjectNotification.ReadMail:
            case ObjectNotification.StarMail:
                broadcastSyncMailNotification(notification);
                break;
            case ObjectNotification.Body_Sync:
                broadcastRetrieveBodyNotification(notification);
                break;
            case ObjectNotification.Attachment_Sync:
                broadcastRetrieveAttachmentNotification(notification);
                break;
            case ObjectNotification.CheckAccount:
                broadcastCheckAccountNotification(notification);
                break;
            case ObjectNotification.SendMail:
                broadcastSendMailNotification(notification);
                break;
            default:
                break;
        }
    }
}
