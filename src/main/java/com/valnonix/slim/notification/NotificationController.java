/*
 * A process-wide singleton that listens for a TeamSession's notification events and posts one
 * system notification for incoming messages. watchFor must run before start, because it stores the
 * session and builds the MessageBuilder and both transformers that start's pipeline uses. The
 * pipeline maps events to messages, drops the current user's own messages, expands the rest
 * through the MessageBuilder, and hands each result to the main thread. There the counter is
 * bumped, a transformer is picked by message type, and the entry is shown under one fixed id, so
 * each new message replaces the previous notification. end cancels every notification,
 * unsubscribes and clears the counter.
 */
package com.valnonix.slim.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.message.MailMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.MessageBuilder;
import com.valnonix.slim.im.utils.Clock;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class NotificationController {
    /**
     * Ids whose top four bits equal 0x3 are posted as ongoing. For example, 0x30000001 &
     * 0xF0000000 gives 0x30000000, which counts as ongoing, while id 1 gives 0, which does not.
     */
    private static final int NOTIFICATION_ID_BASE_SECURITY_NEEDED = 0x30000000;
    private static final int NOTIFICATION_ID_BASE_MASK = 0xF0000000;

    /**
     * The only id this class posts with, so needsOngoingNotification returns false for every
     * notification it shows.
     */
    private static final int NOTIFICATION_ID_UNREAD_MESSAGE = 1;

    private static NotificationController sInstance;
    private final Context context;
    private final NotificationManager notificationManager;
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private final Clock clock;
    private Handler uiHandler = null;
    private TeamSession teamSession;

    private MessageBuilder messageBuilder;

    /**
     * Null before start and after end; start sets it to 0, and showNotification also turns null
     * into 0 before incrementing.
     */
    private Integer numberOfMessages;

    private NotificationTransformer imTransformer;

    private NotificationTransformer mailTransformer;

    protected NotificationController(Context context, Clock clock) {
        // Only the application context is kept, so the singleton holds no reference to the
        // caller's context.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.clock = clock;
    }

    /**
     * Only the first caller's context is used; on later calls the argument is ignored.
     */
    public synchronized static NotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationController(context, Clock.INSTANCE);
        }

        return sInstance;
    }

    private static boolean needsOngoingNotification(int notificationId) {
        return (notificationId & NOTIFICATION_ID_BASE_MASK) == NOTIFICATION_ID_BASE_SECURITY_NEEDED;
    }

    private NotificationCompat.Builder createBaseAccountNotificationBuilder(CharSequence ticker,
                                                                            CharSequence title,
                                                                            CharSequence text,
                                                                            Intent intent,
                                                                            Bitmap largeIcon,
                                                                            Integer numberOfMessages,
                                                                            boolean enableNotification,
                                                                            boolean ongoing) {

        PendingIntent pendingIntent = null;
        if (intent != null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
            // keeps its identity but has its extras replaced by this intent's.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        int smallIconId = R.drawable.stat_notify_message;
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(largeIcon)
                        .setNumber(numberOfMessages != null ? numberOfMessages : 0)
                        .setSmallIcon(smallIconId)
                        .setWhen(clock.getTime())
                        .setTicker(ticker)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setOngoing(ongoing);

        // Sound and vibration are set up only when notifications are enabled; showNotification
        // always passes true.
        boolean enableSound = enableNotification;
        if (enableSound) {
            setupSoundAndVibration(builder);
        }

        return builder;
    }

    private void showNotification(NotificationEntry entry, Integer numberOfMessages, int id) {
        NotificationCompat.Builder builder = createBaseAccountNotificationBuilder(entry.ticker,
                entry.title,
                entry.content,
                entry.pendingIntent,
                null,
                numberOfMessages,
                true,
                needsOngoingNotification(id));
        notificationManager.notify(id, builder.build());
    }

    /**
     * Replaces the session, builder and transformers, but leaves any subscription already made by
     * start untouched.
     */
    public NotificationController watchFor(TeamSession session) {
        this.teamSession = session;
        messageBuilder = new MessageBuilder(teamSession);
        imTransformer = new IMMessageTransformer(context, teamSession);
        mailTransformer = new MailMessageTransformer(context);
        return this;
    }

    /**
     * teamSession is dereferenced here, so watchFor must come first. Calling start twice without
     * end adds a second subscription, and each event would then be handled twice.
     */
    public void start() {
        numberOfMessages = 0;

        compositeSubscription.add(teamSession.conversationManager().notificationArrive()
                .map(new Func1<Event, Message>() {
                    @Override
                    public Message call(Event event) {
                        return event.message;
                    }
                })
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        return messageFilter(message);
                    }
                })
                .flatMap(messageBuilder)
                .subscribe(new Action1<ConversationMessage>() {
                    @Override
                    public void call(ConversationMessage message) {
                        handleMessage(message);
                    }
                }));
    }

    /**
     * Messages with no sender pass; otherwise only messages whose sender differs from the current
     * user's id pass, so the user's own messages raise no notification.
     */
    final boolean messageFilter(final Message msg) {
        return msg.sender == null || (teamSession.getCurrentUser().id != msg.sender);
    }

    /**
     * Clears the counter to null, so a notification already posted to the handler restarts the
     * count from 0.
     */
    public void end(){
        notificationManager.cancelAll();
        compositeSubscription.clear();
        numberOfMessages = null;
    }

    /**
     * Synchronized because handleMessage can call this from the subscription's thread while the
     * handler is created lazily.
     */
    private synchronized Handler uiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    final void handleMessage(final ConversationMessage message){
        Handler uiHandler = uiHandler();
        if (uiHandler != null){
            // Posting keeps both the counter updates and the NotificationManager calls on the main
            // thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNotification(message);
                }
            });
        }
    }

    /**
     * The counter rises even when the transformer returns null, as it does for mail drafts. After
     * three messages the badge shows 3 even if one of them produced no entry.
     */
    private void showNotification(ConversationMessage message) {
        if (numberOfMessages == null) {
            numberOfMessages = 0;
        }
        numberOfMessages++;

        NotificationTransformer transformer = getTransformerForMessage(message);
        final NotificationEntry entry = transformer.transform(message);
        if (entry != null) {
            showNotification(entry, numberOfMessages, NOTIFICATION_ID_UNREAD_MESSAGE);
        }
    }

    private NotificationTransformer getTransformerForMessage(ConversationMessage msg){
        // Only MailMessage instances go to the mail transformer; every other message is treated as
        // an instant message.
        return msg.message instanceof MailMessage ? mailTransformer : imTransformer;
    }

    private void setupSoundAndVibration(NotificationCompat.Builder builder) {
        // Default notification sound; vibrate unless the ringer is silent
        String soundUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean vibrate = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
        // Default lights are always requested. Vibration is added in both normal and vibrate
        // ringer modes.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (vibrate){
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // An empty URI string turns into a null sound instead of a parsed Uri.
        builder.setSound(TextUtils.isEmpty(soundUri) ? null : Uri.parse(soundUri)).setDefaults(defaults);
    }
}
