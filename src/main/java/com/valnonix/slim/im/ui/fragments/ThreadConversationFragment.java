/*
 * Loads one mail thread in a chain of steps. When the IM session service connects, it waits for
 * the first team wakeup. It then asks the team's conversation manager for the thread whose id
 * comes from the ConversationContext argument, and subscribes to its mails. For every emitted
 * list, it rebuilds the container on the main thread: a text item per mail followed by an
 * attachment footer whose callbacks are this fragment. Every subscription in the chain goes into
 * one CompositeSubscription, released in onDestroyView together with the session binding.
 */
package com.valnonix.slim.im.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.ThreadConversation;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.mail.browse.ConversationContainer;
import com.valnonix.slim.mail.browse.ConversationViewAdapter;
import com.valnonix.slim.mail.browse.MessageFooterView;
import com.valnonix.slim.mail.core.Mail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Reads one mail thread: each mail of the thread in its folder, oldest first, with its sender,
 * subject and body, and its attachments in a MessageFooterView. Reading it marks the thread read.
 */
public class ThreadConversationFragment extends ImServiceBasedFragment
        implements MessageFooterView.MessageFooterCallbacks {

    /**
     * Key under which newInstance stores the ConversationContext and onCreate reads it.
     */
    private static final String ARGUMENT_SECTION = "CONVERSATION_SECTION";

    /**
     * clear() in onDestroyView unsubscribes but leaves the composite usable, so a view created
     * again can add new subscriptions.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Logger logger = LoggerFactory.getLogger(ThreadConversationFragment.class);
    /**
     * Shared by all footers; it is needed only as the enclosing instance for building
     * MessageHeaderItem.
     */
    private final ConversationViewAdapter adapter = new ConversationViewAdapter();

    /**
     * Set only when arguments exist; onTeamWakeup dereferences it, so the fragment must be built
     * through newInstance.
     */
    private ConversationContext conversationContext;
    private ConversationContainer mailContainer;

    public static ThreadConversationFragment newInstance(ConversationContext section) {
        ThreadConversationFragment fragment = new ThreadConversationFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ARGUMENT_SECTION, section);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.conversationContext = getArguments().getParcelable(ARGUMENT_SECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thread_conversation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mailContainer = UiUtilities.getView(view, R.id.thread_mail_container);
        // The container is looked up before binding, because the chain that binding starts ends in
        // showMails writing into it.
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindSession();
        subscriptions.clear();
        // Removing the footers tells them to stop listening for attachment downloads.
        mailContainer.removeAllViews();
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // take(1) lets only the first wakeup request the thread; later wakeups do not load it
        // again.
        subscriptions.add(sessionService.teamWakeup()
                .take(1)
                .subscribe(this::onTeamWakeup));
        // The subscription above is in place before the wakeup is requested.
        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION");
    }

    final void onTeamWakeup(TeamSession session) {
        // The cast holds because the conversation is requested with type MailThread.
        subscriptions.add(session.conversationManager()
                .getConversation(conversationContext.getTargetId(), PinableTargetType.MailThread)
                .subscribe(conversation -> onThreadWakeup((ThreadConversation) conversation)));
    }

    final void onThreadWakeup(ThreadConversation thread) {
        // Views are touched in the callback, so emissions are moved to the main thread.
        subscriptions.add(thread.getMails()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mails -> {
                    // A list can arrive after the fragment is detached, when getActivity() would
                    // be null.
                    if (!isAdded()) {
                        return;
                    }
                    getActivity().setTitle(AccountUtils.getFormattedConversationName(getActivity(), thread));
                    showMails(mails);
                    // Runs after each emitted list is shown, so a thread that updates while open
                    // is marked read again.
                    thread.eraseUnreadStatus();
                }, e -> logger.error("mails of {} not read", thread, e)));
    }

    private void showMails(List<Mail> mails) {
        // Each emission rebuilds the whole thread: three mails emitted twice leave six views, not
        // twelve.
        mailContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Mail mail : mails) {
            View item = inflater.inflate(R.layout.thread_mail_item, mailContainer, false);
            ((TextView) UiUtilities.getView(item, R.id.thread_mail_from_tv)).setText(mail.getFrom());
            ((TextView) UiUtilities.getView(item, R.id.thread_mail_subject_tv)).setText(mail.getSubject());
            // A null body is shown as empty text and never reaches Html.fromHtml.
            String body = Strings.nullToEmpty(mail.getBody());
            ((TextView) UiUtilities.getView(item, R.id.thread_mail_body_tv))
                    .setText(mail.getBodyType() == Mail.BodyType.HTML ? Html.fromHtml(body) : body);
            mailContainer.addView(item);

            MessageFooterView footer = (MessageFooterView) inflater.inflate(
                    R.layout.conversation_message_footer, mailContainer, false);
            footer.initialize(getChildFragmentManager(), null, this);
            footer.bind(adapter.new MessageHeaderItem(mail, true), false);
            // Added right after its mail item, so each mail's attachments sit directly below its
            // body.
            mailContainer.addView(footer);
        }
    }

    /**
     * Inline attachments stay hidden: the body is shown as text, with no images in it.
     */
    @Override
    public boolean isSecure() {
        return false;
    }
}
