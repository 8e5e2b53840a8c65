/*
 * Dialog that lets the user rename a file before confirming it. createViewHolder inflates the
 * editor layout, and the holder shows the file name and a thumbnail loaded with Glide; a tap on
 * the send button goes from the holder through OnItemClickListener to this dialog's onClick. On
 * send the edited name is written into the model, an empty name is rejected with a toast, the
 * original extension is appended if the name lost it, and the file goes to ConfirmCallback before
 * the dialog closes.
 */
package com.valnonix.slim.im.ui.activities;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.SimpleFile;
import com.valnonix.slim.im.ui.dialogs.ModelDialog;
import com.valnonix.slim.im.utils.MediaUtils;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;

public class FileEditorDialog extends ModelDialog<SimpleFile>
  implements ModelViewHolder.OnItemClickListener {
  private FileDetailViewHolder holder;
  private ConfirmCallback confirmCallback;

  public FileEditorDialog(Context context) {
    super(context, R.style.AppTheme_Dialog_ProfileCard);
  }

  public void setConfirmCallback(ConfirmCallback confirmCallback) {
    this.confirmCallback = confirmCallback;
  }

  @Override public ModelViewHolder<SimpleFile> createViewHolder(Context context) {
    View view = LayoutInflater.from(context).inflate(R.layout.file_editor, null);
    // Kept in a field because onClick reads the edited name straight from the holder's text view.
    holder = new FileDetailViewHolder(view);
    holder.setOnItemClickListener(this);
    return holder;
  }

  @Override public void onClick(View itemView, View v) {
    switch (v.getId()) {
      case R.id.send_btn :
        if (confirmCallback != null) {
          SimpleFile file = getModel();
          // Writes into the model returned by getModel, so the object handed to the callback
          // carries the new name.
          file.name = holder.fileNameView.getText().toString();
          if (TextUtils.isEmpty(file.name)) {
            Toast.makeText(getContext(), "文件名不能为空", Toast.LENGTH_SHORT).show();
            return;
          }
          String editedExtension = MediaUtils.getFileExtension(file.name);
          // When the extension parsed from the edited name differs from the original one, the
          // original is appended after a dot; for extension pdf and name report the result is
          // report.pdf.
          if (!file.extension.equals(editedExtension)) {
            file.name = file.name + "." + file.extension;
          }
          confirmCallback.onConfirmed(file);
        }
        // Reached with or without a callback; only the empty-name case returns early and keeps the
        // dialog open.
        dismiss();
        break;
      default:
    }
  }

  /**
   * Sends clicks on the send button to the listener together with the root item view.
   */
  static class FileDetailViewHolder extends ModelViewHolder<SimpleFile>
      implements View.OnClickListener {
    private ModelViewHolder.OnItemClickListener onItemClickListener;
    final TextView fileNameView;
    final ImageView fileThumbnailView;

    public FileDetailViewHolder(View itemView) {
      super(itemView);
      fileNameView = UiUtilities.getView(itemView, R.id.file_name_et);
      fileThumbnailView = UiUtilities.getView(itemView, R.id.file_thumbnail_iv);
      UiUtilities.getView(itemView, R.id.send_btn).setOnClickListener(this);
    }

    public void setOnItemClickListener(ModelViewHolder.OnItemClickListener onItemClickListener) {
      this.onItemClickListener = onItemClickListener;
    }

    @Override public void onClick(View v) {
      if (onItemClickListener != null) {
        onItemClickListener.onClick(itemView, v);
      }
    }

    @Override public void bindModel(SimpleFile file) {
      fileNameView.setText(file.name);
      // Center-crops the thumbnail to 180 by 128 pixels and shows the generic file icon if loading
      // fails.
      Glide.with(fileThumbnailView.getContext())
          .load(file.thumbnailUri)
          .error(R.drawable.ic_file_icon)
          .centerCrop()
          .override(180, 128)
          .into(fileThumbnailView);
    }

    @Override public void recycle() {
    }
  }

  public interface ConfirmCallback {
    void onConfirmed(SimpleFile file);
  }
}
