package com.valnonix.slim.im.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;

import uk.co.senab.photoview.PhotoView;

/**
 * Dialog for showing photo bigger. Call <code>getPhotoView()</code> to get a {@link PhotoView}.
 * Call <code>setProgressBarVisibility(int visibility)</code> to set visibility of progress bar.
 */
public class PhotoPreviewDialog extends Dialog {
    private PhotoView photoView;
    private ProgressBar progressBar;

    public PhotoPreviewDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The content is set in the constructor, not in onCreate, so getPhotoView() and
        // setProgressBarVisibility() work right after construction, before the dialog is shown.
        setContentView(R.layout.photo_dialog);
        photoView = UiUtilities.getView(this, R.id.photo_pv);
        progressBar = UiUtilities.getView(this, R.id.progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stretches the dialog window to fill the screen in both directions. This runs in
        // onCreate, on the first show or create, once the window exists.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);
    }

    /**
     * @return a {@link PhotoView} for setting image.
     */
    public PhotoView getPhotoView() {
        return this.photoView;
    }

    /**
     * Set progress bar visibility.
     *
     * @param visibility {@link android.view.View#INVISIBLE} or {@link android.view.View#VISIBLE} or {@link android.view.View#GONE}
     */
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }
}
