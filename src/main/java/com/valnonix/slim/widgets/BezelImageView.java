package com.valnonix.slim.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image only inside a mask shape (maskDrawable, an oval when none is
 * given) and draws borderDrawable over it. With desaturateOnPress the image turns grey while the
 * view is pressed.
 */
public class BezelImageView extends ImageView {
    private final Drawable maskDrawable;
    private final Drawable borderDrawable;
    private final boolean desaturateOnPress;

    private final Paint maskedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ColorMatrixColorFilter desaturateFilter;
    private final RectF bounds = new RectF();

    public BezelImageView(Context context) {
        this(context, null);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BezelImageView, defStyle, 0);
        Drawable mask = a.getDrawable(R.styleable.BezelImageView_maskDrawable);
        borderDrawable = a.getDrawable(R.styleable.BezelImageView_borderDrawable);
        desaturateOnPress = a.getBoolean(R.styleable.BezelImageView_desaturateOnPress, false);
        a.recycle();

        if (mask == null) {
            mask = new ShapeDrawable(new OvalShape());
        }
        maskDrawable = mask;
        maskDrawable.setCallback(this);
        if (borderDrawable != null) {
            borderDrawable.setCallback(this);
        }

        // The image layer is composed onto the mask: only pixels where the mask is opaque remain.
        maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        desaturateFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        maskDrawable.setBounds(0, 0, w, h);
        if (borderDrawable != null) {
            borderDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (bounds.isEmpty()) {
            return;
        }
        maskedPaint.setColorFilter(desaturateOnPress && isPressed() ? desaturateFilter : null);

        int saveCount = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        maskDrawable.draw(canvas);
        canvas.saveLayer(bounds, maskedPaint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (borderDrawable != null) {
            borderDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (borderDrawable != null && borderDrawable.isStateful()) {
            borderDrawable.setState(getDrawableState());
        }
        if (desaturateOnPress) {
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return who == maskDrawable || who == borderDrawable || super.verifyDrawable(who);
    }
}
