/*
 * Shows one image from a FileMessage: viewImage puts the message in the intent, and onCreate adds
 * an ImageViewerFragment for it to the content pane under a tinted toolbar.
 */
package com.valnonix.slim.im.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.im.ui.fragments.ImageViewerFragment;

/**
 * 图片查看器
 */
public class ImageViewerActivity extends AbstractActivity {

    private static final String ARG_FILE_MESSAGE = "file_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIcon(MaterialMenuDrawable.IconState.X);
        setTitle("");
        // The fragment is added only on a fresh start with the extra present; after recreation the
        // fragment manager restores it.
        if (savedInstanceState == null && getIntent().hasExtra(ARG_FILE_MESSAGE)) {
            FileMessage fileMessage = getIntent().getParcelableExtra(ARG_FILE_MESSAGE);
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.content_pane, ImageViewerFragment.newInstance(fileMessage))
                    .commit();
        }

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // The leading 88 in the ARGB string is the alpha, so the image shows through the
            // toolbar.
            toolbar.setBackgroundColor(Color.parseColor("#88000000"));
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.file_viewer_type_image_main;
    }

    @Override
    protected int getCapability() {
        // The parent's capability bits are not kept here; only these two are set.
        return CAPABILITY_ACTION_BAR | CAPABILITY_CUSTOM_LAYOUT;
    }

    public static void viewImage(Context context, FileMessage fileMessage) {
        Intent intent = new Intent();
        intent.setClass(context, ImageViewerActivity.class);
        intent.putExtra(ARG_FILE_MESSAGE, fileMessage);
        context.startActivity(intent);
    }
}
