/*
 * Shows one file upload's name, thumbnail and progress, with a cancel button. Callers pass each
 * upload in through initWithHolder, which resets the bar and shows that file, then report progress
 * through uploadProgress. Holders accumulate in a list that nothing here clears, so cancel calls
 * cancel on every callback added so far.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import rx.android.view.ViewObservable;

public class FileUploaderView extends LinearLayout {
  /**
   * Grows beyond its initial capacity of 1 as more holders are added.
   */
  private final ArrayList<FileUploadHolder> uploadHolders = Lists.newArrayListWithCapacity(1);
  private ProgressBar progressBar;
  private TextView fileNameView;
  private View cancelBtn;
  private ImageView thumbnailView;

  public FileUploaderView(Context context) {
    super(context);
  }

  public FileUploaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FileUploaderView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    progressBar = UiUtilities.getView(this, R.id.upload_progress_pb);
    fileNameView = UiUtilities.getView(this, R.id.file_name_tv);
    cancelBtn = UiUtilities.getView(this, R.id.upload_cancel_iv);
    thumbnailView = UiUtilities.getView(this, R.id.file_thumbnail_iv);

    // A tap on cancel cancels every held upload, not just the latest one.
    ViewObservable.clicks(cancelBtn).subscribe(c -> cancelUpload());

    // SRC_IN tints the progress drawable's visible pixels with the teal color.
    progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.greenish_teal), PorterDuff.Mode.SRC_IN);
  }

  private void cancelUpload() {
    for (FileUploadHolder uh : uploadHolders) {
      uh.callback.cancel();
    }
  }

  public void initWithHolder(FileUploadHolder uploadHolder) {
    uploadHolders.add(uploadHolder);

    progressBar.setProgress(0);
    // The max stays 0 until the first uploadProgress call sets the real total.
    progressBar.setMax(0);

    fileNameView.setText(uploadHolder.parcelFile.name);

    generateThumbnail(uploadHolder.parcelFile);
  }

  private void generateThumbnail(ParcelFile file) {
    // Loads the thumbnail from the file's content Uri, shows the generic file icon if loading
    // fails, center-crops it and fades it in.
    Glide.with(getContext())
        .load(file.contentUri)
        .error(R.drawable.ic_file_icon)
        .centerCrop()
        .animate(R.anim.image_fade_in)
        .into(thumbnailView);
  }

  public void uploadProgress(int progress, int max) {
    // Max is set before progress because ProgressBar clamps progress to the current max; with max
    // still 0, setProgress(50) would be held at 0.
    progressBar.setMax(max);
    progressBar.setProgress(progress);
  }

  public static class FileUploadHolder {
    public final ParcelFile parcelFile;
    public final ProgressCallback callback;

    public FileUploadHolder(ParcelFile file, ProgressCallback cb) {
      parcelFile = file;
      callback = cb;
    }
  }
}
