/*
 * Shows a numeric badge over a BezelImageView: setCount and dismiss toggle visibility, and onDraw
 * formats the count, tints the drawable with the matching background color and draws the label
 * centered on top. Colors, text size and a vertical offset are read from attributes once, in the
 * constructor.
 */
package com.valnonix.slim.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class BadgeView extends BezelImageView {
    private final Paint textPaint;
    private int count;
    private int dismissBackColor;
    private int showBackColor;
    private float offsetY;
    private static final int DISPLAY_MAX_COUNT = 99;

    private Drawable maskDrawable;

    private Drawable tintedDrawable;
    private int tintedColor;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeView, defStyle, 0);

        // Absent attributes fall back to 40 px text in opaque white and a transparent dismissed
        // background.
        final float textSize = a.getDimension(R.styleable.BadgeView_textSize, 40f);
        final int textColor = a.getColor(R.styleable.BadgeView_textColor, 0XFFFFFFFF);

        dismissBackColor = a.getColor(R.styleable.BadgeView_dismissBackColor, getResources().getColor(android.R.color.transparent));

        showBackColor = a.getColor(R.styleable.BadgeView_showBackColor, 0XFFE44D42);

        offsetY = a.getDimension(R.styleable.BadgeView_offsetY, 0);

        a.recycle();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);

        dismiss();
    }

    /**
     * Zero or below hides the view as GONE, so it takes no layout space; positive counts show it.
     */
    public void setCount(int count) {
        this.count = count;
        if (count <= 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        setVisibility(View.GONE);
        setCount(0);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        String text = formatCountDisplay(count);

        int backColor;
        if (!TextUtils.isEmpty(text)) {
            backColor = showBackColor;
        } else {
            backColor = dismissBackColor;
        }
        Drawable drawable = getDrawable();
        // The color filter is reapplied only when the drawable or the chosen color has changed
        // since the last frame.
        if (drawable != tintedDrawable || backColor != tintedColor) {
            drawable.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
            tintedDrawable = drawable;
            tintedColor = backColor;
        }

        super.onDraw(canvas);

        // The width is halved in integer math, so a 41 px canvas centers at x 20. The baseline
        // sits half of ascent plus descent below mid-height: ascent -30 and descent 8 move it down
        // 11 px, then offsetY lifts it.
        float textX = (canvas.getWidth()) / 2;
        float textY = canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f - offsetY;
        canvas.drawText(text, textX, textY, textPaint);
    }

    /**
     * 150 gives "99+", 7 gives "7", and zero or negative gives an empty label, which onDraw pairs
     * with dismissBackColor.
     */
    private String formatCountDisplay(int count) {
        if (count > DISPLAY_MAX_COUNT) {
            return DISPLAY_MAX_COUNT + "+";
        } else if (count <= 0) {
            return "";
        }
        return "" + count;
    }
}
