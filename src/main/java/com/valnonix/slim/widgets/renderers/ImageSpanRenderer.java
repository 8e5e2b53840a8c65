/*
 * Base for renderers that draw a view as an inline image. convertViewToSpan snapshots the view
 * into a bitmap drawable and wraps it in a bottom-aligned image span.
 */
package com.valnonix.slim.widgets.renderers;

import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;
import android.view.View;

import com.valnonix.slim.im.utils.ViewUtils;

public abstract class ImageSpanRenderer<M> implements ViewSpanRenderer<M> {

    private static final int UPPER_LEFT_Y = 0;
    private static final int UPPER_LEFT_X = 0;

    public static ImageSpan convertViewToSpan(View view) {

        BitmapDrawable bitmapDrawable = (BitmapDrawable) ViewUtils.convertViewToDrawable(view);
        // The bounds must be set before an ImageSpan can draw the drawable. Anchoring at the
        // origin keeps its natural size.
        bitmapDrawable.setBounds(UPPER_LEFT_X, UPPER_LEFT_Y,
                bitmapDrawable.getIntrinsicWidth(),
                bitmapDrawable.getIntrinsicHeight());
        return new ImageSpan(bitmapDrawable, ImageSpan.ALIGN_BOTTOM);
    }

}
