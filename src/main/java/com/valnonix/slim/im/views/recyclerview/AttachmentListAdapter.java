/*
 * Shows a list of mail attachments, each row bound from an AttachmentWrapper and switched among
 * three looks by its download state. The adapter inflates rows and gives every holder the one
 * shared FormattedDateBuilder. The holder fills the text fields, then picks a look that decides
 * which views show and which click listener is live. A tap on the download button marks the row as
 * downloading and starts the download; a tap on the row, wired up only after the download
 * finishes, opens the file or shows a toast when no app can view it.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.AttachmentWrapper;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.utils.MediaUtils;
import com.valnonix.slim.mail.utils.AttachmentUtils;

public class AttachmentListAdapter extends RecyclerArrayAdapter<AttachmentWrapper, AttachmentListAdapter.AttachmentViewHolder> {
    /**
     * Built once per adapter and shared by every holder, so rows do not each create a formatter.
     */
    private final FormattedDateBuilder dateBuilder;

    public AttachmentListAdapter(Context context) {
        super();
        dateBuilder = new FormattedDateBuilder(context);
    }

    /**
     * Linear scan that returns the position of the first item with the given id, or -1 when none
     * matches; for ids [7, 3, 9], findIndexById(9) gives 2 and findIndexById(4) gives -1.
     */
    public int findIndexById(int id) {
        int result = -1;
        int count = items.size();
        for (int i=0; i<count; i++) {
            AttachmentWrapper item = items.get(i);
            if (id == item.getId()) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_list_item, parent, false);
        AttachmentViewHolder vh = new AttachmentViewHolder(v, dateBuilder);
        return vh;
    }

    public static class AttachmentViewHolder extends ModelViewHolder<AttachmentWrapper> implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView date;
        final TextView sender;
        final TextView size;
        final TextView subject;
        final ProgressBar progressBar;
        final ImageView downloadBtn;

        final FormattedDateBuilder dateBuilder;

        /**
         * Holds the model from the latest bind, so the state setters and onClick act on the row
         * now shown rather than on one from before the holder was reused.
         */
        AttachmentWrapper attachment;

        public AttachmentViewHolder(View view, FormattedDateBuilder dateBuilder) {
            super(view);

            this.dateBuilder = dateBuilder;

            this.icon = UiUtilities.getView(view, R.id.attachment_icon);
            this.title = UiUtilities.getView(view, R.id.attachment_title);
            this.date = UiUtilities.getView(view, R.id.attachment_receiveDate);
            this.sender = UiUtilities.getView(view, R.id.attachment_mail_sender);
            this.size = UiUtilities.getView(view, R.id.attachment_size);
            this.subject = UiUtilities.getView(view, R.id.attachment_mail_subject);
            this.progressBar = UiUtilities.getView(view, R.id.attachment_progress);
            this.downloadBtn = UiUtilities.getView(view, R.id.download_btn);
        }

        @Override
        public void bindModel(AttachmentWrapper model) {
            this.attachment = model;
            icon.setImageResource(MediaUtils.getMimeDrawable(model.getContentType(), model.getName()));
            title.setText(model.getName());
            date.setText(dateBuilder.formatHumanFriendlyDateTime(model.getReceiveDate()));
            sender.setText(model.getSender().getDisplayName());
            size.setText(AttachmentUtils.convertToHumanReadableSize(itemView.getContext(), model.getSizeForDisplay()));
            subject.setText(model.getMailSubject());
            // Each handled state resets listeners, background and visibility, so a reused holder
            // keeps none of the previous row's look.
            switch (model.getState()) {
                case NONE:
                    setNormal();
                    break;
                case START:
                    setDownloading();
                    break;
                case FINISHED:
                    setDownloaded();
                    break;
            }
        }

        /**
         * Only this look makes the row itself the click target, so onClick reaches its else branch
         * only after the download has finished.
         */
        private void setDownloaded() {
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.white));
            itemView.setOnClickListener(this);
            subject.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            downloadBtn.setVisibility(View.GONE);
        }

        private void setDownloading() {
            // Writing START back to the model means a later rebind, for example after scrolling,
            // shows progress instead of the download button.
            attachment.setState(AttachmentWrapper.DownloadState.START);
            itemView.setOnClickListener(null);
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.attachment_color));
            subject.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.GONE);
            // Max and progress use the wrapper's sizes, so a 2000-byte file with 500 received
            // shows the bar a quarter full.
            progressBar.setMax(attachment.getTotalSize());
            progressBar.setProgress(attachment.getDownloadedSize());
            progressBar.setIndeterminate(false);
        }

        /**
         * Only the download button listens here, so a tap elsewhere on the row does nothing before
         * the file is fetched.
         */
        private void setNormal() {
            itemView.setOnClickListener(null);
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.attachment_color));
            subject.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.download_btn) {
                // The look changes before download() is called, so progress shows at once and the
                // row's own listener is already cleared.
                setDownloading();
                attachment.download();
            } else {
                // Any click not from the download button comes from the row, which is wired only
                // in the finished state.
                Context context = v.getContext();
                if (attachment.isViewable(context)) {
                    attachment.view(context);
                } else {
                    Toast.makeText(context, R.string.no_application_found, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void recycle() {

        }
    }

}
