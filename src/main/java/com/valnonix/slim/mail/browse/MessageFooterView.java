/*
 * Shows a message's attachments below an expanded message, splitting them into a tile grid and a
 * column of bar views. initialize supplies the fragment manager, account controller and callbacks,
 * and registers with SyncService for attachment notifications; onDetachedFromParent undoes that
 * registration. bind needs the child views looked up in onFinishInflate. It stores the header item
 * and its attachment list, clears both containers when the list's hash differs from the last one
 * bound, and renders only into empty containers. Download notifications update the matching
 * attachments in place and post a delayed re-render through the shared handler.
 */
package com.valnonix.slim.mail.browse;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.text.BidiFormatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.mail.R;
import com.valnonix.slim.mail.core.Attachment;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.RetrieveAttachmentNotificationListener;
import com.valnonix.slim.mail.core.notifications.AttachmentNotification;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.valnonix.slim.mail.ui.AttachmentTile;
import com.valnonix.slim.mail.ui.AttachmentTileGrid;
import com.valnonix.slim.mail.utils.LogTag;
import com.valnonix.slim.mail.utils.LogUtils;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * View displayed at the bottom of an expanded conversation message, showing
 * its attachments.
 */
public class MessageFooterView extends LinearLayout implements
        ConversationContainer.DetachListener, View.OnClickListener, RetrieveAttachmentNotificationListener {

    private static final String LOG_TAG = LogTag.getLogTag();
    private final String fromDir = getContext().getDir("NPL", Context.MODE_PRIVATE).getAbsolutePath();
    private View mViewEntireMessagePrompt;

    private FragmentManager mFragmentManager;
    /**
     * A row of views where tiled attachment previews are displayed.
     */
    private AttachmentTileGrid mAttachmentGrid;
    /**
     * A column of views where individual message attachments are displayed.
     */
    private LinearLayout mAttachmentBarList;
    /**
     * Layout inflater used to inflate the attachment bars.
     */
    private final LayoutInflater mInflater;

    private BidiFormatter mBidiFormatter;

    /**
     * Created on the thread that constructs the view, so posted re-renders run on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * Taken from the bound message; notifications change its entries in place, and its hash
     * identifies the bound list.
     */
    private List<Attachment> mAttachments;

    private MessageFooterCallbacks mCallbacks;
    /**
     * May stay null, in which case getAccount yields null.
     */
    private ConversationAccountController mAccountController;

    /**
     * Hash of the attachment list last bound to this view.
     */
    private Integer mOldAttachmentLoaderId;

    /**
     * The message header item whose data we are currently binding to the view.
     */
    private ConversationViewAdapter.MessageHeaderItem mMessageHeaderItem;

    public MessageFooterView(Context context) {
        this(context, null);
    }

    public MessageFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mViewEntireMessagePrompt = findViewById(R.id.view_entire_message_prompt);
        mAttachmentGrid = (AttachmentTileGrid) findViewById(R.id.attachment_tile_grid);
        mAttachmentBarList = (LinearLayout) findViewById(R.id.attachment_bar_list);
        mViewEntireMessagePrompt.setOnClickListener(this);
    }

    public void initialize(FragmentManager fragmentManager,
            ConversationAccountController accountController, MessageFooterCallbacks callbacks) {
        mFragmentManager = fragmentManager;
        mAccountController = accountController;
        mCallbacks = callbacks;

        // Paired with the unregister call in onDetachedFromParent; until that runs, this view
        // keeps receiving notifications.
        SyncService.getInstance().registerAttachmentNotificationListener(this);
    }

    public void bind(ConversationViewAdapter.MessageHeaderItem headerItem, boolean measureOnly) {
        mMessageHeaderItem = headerItem;

        mAttachments = mMessageHeaderItem.getMessage().getAttachments();

        // Example: a reused view last bound to a list hashing to 17 and now bound to one hashing
        // to 42 gets its containers cleared below, while a matching hash keeps the existing tiles
        // and bars.
        final Integer attachmentLoaderId = getAttachmentLoaderId();
        // The old id is null only before the first bind, so a fresh view skips the clearing.
        if (mOldAttachmentLoaderId != null
                && !Objects.equal(mOldAttachmentLoaderId, attachmentLoaderId)) {
            // The attachment list changed: clear any attachments already
            // present in this reused footer view.

            mAttachmentGrid.removeAllViewsInLayout();
            mAttachmentBarList.removeAllViewsInLayout();

            mViewEntireMessagePrompt.setVisibility(View.GONE);
            mAttachmentGrid.setVisibility(View.GONE);
            mAttachmentBarList.setVisibility(View.GONE);
        }
        mOldAttachmentLoaderId = attachmentLoaderId;
        // measureOnly only gates this log line; the rendering below happens either way.
        if (!measureOnly && attachmentLoaderId != null) {
            LogUtils.i(LOG_TAG,
                    "binding footer view, calling initLoader for message %d", attachmentLoaderId);
        }

        // Renders only when both containers are empty, which is on the first bind or after the
        // clearing above; otherwise the existing views are kept as they are.
        if (mAttachmentGrid.getChildCount() == 0 && mAttachmentBarList.getChildCount() == 0) {
            renderAttachments(false);
        }

        mViewEntireMessagePrompt.setVisibility(GONE);
        // A collapsed message hides the whole footer, even when attachments were rendered.
        setVisibility(!mMessageHeaderItem.isExpanded() ? GONE : VISIBLE);
    }

    private void renderAttachments(boolean loaderResult) {
        // Reads the list fresh from the header item's message rather than using mAttachments.
        final List<Attachment> attachments = mMessageHeaderItem.getMessage().getAttachments();
        renderAttachments(attachments, loaderResult);
    }

    private void renderAttachments(final List<Attachment> attachments, boolean loaderResult) {
        // A null or empty list leaves the containers and their visibility untouched.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        final int attachmentCount = attachments.size();

        final List<Attachment> tiledAttachments = new ArrayList<>(attachmentCount);
        final List<Attachment> barAttachments = new ArrayList<>(attachmentCount);

        // Split the attachments according to how they should look.
        for (final Attachment a : attachments) {
            // Inline attachments are skipped unless the callbacks report a secure context.
            if (a.isInline() && !mCallbacks.isSecure()) {
                continue;
            }
            if (AttachmentTile.isTiledAttachment(a)) {
                tiledAttachments.add(a);
            } else {
                barAttachments.add(a);
            }
        }

        // If neither are visible, don't show anything!
        if (tiledAttachments.isEmpty() && barAttachments.isEmpty()) {
            return;
        }

        if (!tiledAttachments.isEmpty()) {
            renderTiledAttachments(tiledAttachments, loaderResult);
        }
        if (!barAttachments.isEmpty()) {
            renderBarAttachments(barAttachments, loaderResult);
        }
    }

    private void renderTiledAttachments(List<Attachment> tiledAttachments, boolean loaderResult) {
        mAttachmentGrid.setVisibility(View.VISIBLE);

        mAttachmentGrid.configureGrid(mFragmentManager, null, tiledAttachments, loaderResult);
    }

    private void renderBarAttachments(List<Attachment> barAttachments, boolean loaderResult) {
        mAttachmentBarList.setVisibility(View.VISIBLE);

        // Null when no account controller was supplied; it is passed to each bar as is.
        final Account account = getAccount();

        // Bars are looked up by client id; missing ones are inflated and added.
        for (final Attachment attachment : barAttachments) {
            // The client id doubles as the view tag, so a later render finds and updates the same
            // bar instead of adding a duplicate. findViewWithTag compares tags with equals, which
            // matches the boxed id.
            final int id = attachment.getClientId();
            MessageAttachmentBar view = (MessageAttachmentBar) mAttachmentBarList
                    .findViewWithTag(id);
            if (view == null) {
                view = MessageAttachmentBar.inflate(mInflater, this);
                view.setTag(id);
                view.initialize(mFragmentManager);
                mAttachmentBarList.addView(view);
            }
            view.render(attachment, account, mMessageHeaderItem.getMessage(), loaderResult,
                    getBidiFormatter());
        }
    }

    /**
     * Uses the list's hashCode, so two lists with equal contents give the same id and count as
     * unchanged.
     */
    private Integer getAttachmentLoaderId() { return mAttachments.hashCode(); }

    @Override
    public void onDetachedFromParent() {
        SyncService.getInstance().unregisterAttachmentNotificationListener(this);
    }

    private BidiFormatter getBidiFormatter() {
        // Resolved once and cached, so later binds to another header item keep the first
        // formatter.
        if (mBidiFormatter == null) {
            ConversationViewAdapter adapter = null;
            if (mMessageHeaderItem != null) {
                adapter = mMessageHeaderItem.getAdapter();
            }

            if (adapter == null) {
                // Falls back to the default formatter when there is no header item or adapter.
                mBidiFormatter = BidiFormatter.getInstance();
            } else {
                mBidiFormatter = adapter.getBidiFormatter();
            }
        }
        return mBidiFormatter;
    }

    @Override
    public void onClick(View v) {
        viewEntireMessage();
    }

    private void viewEntireMessage() {
    }

    private Account getAccount() {
        return mAccountController != null ? mAccountController.getAccount() : null;
    }

    public interface MessageFooterCallbacks {
        boolean isSecure();
    }

    @Override
    public void handleRetrieveAttachmentNotification(ObjectNotification notification) {
        if (notification instanceof AttachmentNotification) {
            AttachmentNotification attachmentNotification = (AttachmentNotification) notification;
            // Every attachment whose client id matches is updated, and each match posts its own
            // re-render.
            int count = mAttachments.size();
            for (int i = 0; i < count; i++) {
                Attachment attachment = mAttachments.get(i);
                if (attachment.getClientId() == attachmentNotification.getClientId()) {
                    if (attachmentNotification.isFinished()) {
                        // A finished download is marked saved; any other notification marks the
                        // attachment as downloading and records its size and path.
                        attachment.state = Attachment.SAVED;
                    } else {
                        attachment.state = Attachment.DOWNLOADING;
                        attachment.setDownloadSize(attachmentNotification.getSize());
                        attachment.setFilePath(attachmentNotification.getClientId());
                    }
                    // After 200 ms, renderAttachments(true) runs on the handler's thread. It
                    // re-reads the message's list and updates the existing grid and bars.
                    mHandler.postDelayed(() -> { renderAttachments(true); }, 200);
                }
            }
        }
    }
}
