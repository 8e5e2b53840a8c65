/*
 * Shows a vertical list of attachments bound to a view model: it subscribes to the attachment
 * stream to fill the adapter and to a notification stream to update download progress per item.
 * Both subscriptions share one CompositeSubscription that is cleared on each rebind, so only the
 * latest view model feeds the list. The adapter is created in onFinishInflate, so binding must
 * happen after inflation.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.AttachmentWrapper;
import com.valnonix.slim.im.viewmodels.AttachmentListViewModel;
import com.valnonix.slim.im.views.recyclerview.AttachmentListAdapter;
import com.valnonix.slim.im.views.recyclerview.EnhancedRecyclerView;
import com.valnonix.slim.mail.core.notifications.AttachmentNotification;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class AttachmentListView extends LinearLayout {
    /**
     * Holds the subscriptions of the current view model so a rebind can drop them together.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private AttachmentListAdapter attachmentListAdapter;

    public AttachmentListView(Context context) {
        super(context);
    }

    public AttachmentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewModel(AttachmentListViewModel viewModel) {
        // Clearing first stops updates from any earlier view model; passing null only unbinds and
        // leaves current rows in place.
        compositeSubscription.clear();

        if (viewModel == null) {
            return;
        }

        // Needs the adapter created in onFinishInflate, so this must be called on an inflated view
        // with a list_rv child.
        if (attachmentListAdapter.getItemCount() > 0) {
            attachmentListAdapter.clear();
        }

        compositeSubscription.add(
                viewModel.getAttachments()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(attachmentWrappers -> {
                                    addAttachments(attachmentWrappers);
                                },
                                e -> onError(e),
                                () -> onCompleted()
                        )
        );

        compositeSubscription.add(
                viewModel.getNotification()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(attachmentNotification -> handleNotification(attachmentNotification),
                                e -> onError(e)
                        )
        );
    }

    final void onError(Throwable e) {
    }

    final void onCompleted() {
        // Triggers a full refresh only when the stream completed with no attachments.
        if (attachmentListAdapter.getItemCount() == 0) {
            attachmentListAdapter.notifyDataSetChanged();
        }
    }

    final void addAttachments(List<AttachmentWrapper> attachmentWrappers) {
        // The list is copied into an array sized to match, because the adapter's addAll takes an
        // array.
        AttachmentWrapper[] attachmentWrapperArray = new AttachmentWrapper[attachmentWrappers.size()];
        attachmentListAdapter.addAll(attachmentWrappers.toArray(attachmentWrapperArray));
    }

    final void handleNotification(AttachmentNotification notification) {
        // Notifications are matched by client id; a negative index means the attachment is not in
        // the list and the notification is ignored.
        int index = attachmentListAdapter.findIndexById(notification.getClientId());
        if (index >= 0) {
            AttachmentWrapper attachmentWrapper = attachmentListAdapter.getItem(index);
            attachmentWrapper.setDownloadedSize(notification.getSize());
            attachmentWrapper.setTotalSize(notification.getTotalSize());
            // Marked finished only when some bytes arrived and they equal the total: 1024 of 1024
            // finishes, 512 of 1024 only updates progress, and 0 of 0 stays unfinished.
            if (notification.getSize() > 0 && notification.getSize() == notification.getTotalSize()) {
                attachmentWrapper.setState(AttachmentWrapper.DownloadState.FINISHED);
            }
            attachmentListAdapter.notifyItemChanged(index);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        EnhancedRecyclerView rv = UiUtilities.getView(this, R.id.list_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        // The adapter is created here, so setViewModel must not run before inflation finishes.
        attachmentListAdapter = new AttachmentListAdapter(getContext());

        rv.setLayoutManager(linearLayoutManager);
        rv.setAdapter(attachmentListAdapter);
        // Fixed size lets the RecyclerView skip relayout of itself when items change.
        rv.setHasFixedSize(true);
    }

}
