package com.valnonix.slim.widgets.renderers;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable span without underline that shows a pressed state: while pressed its text takes
 * pressedTextColor on pressedBackgroundColor. {@link LinkTouchMovementMethod} sets the state.
 */
public abstract class TouchableSpan extends ClickableSpan {
    private final int normalTextColor;
    private final int pressedTextColor;
    private final int pressedBackgroundColor;
    private boolean pressed;

    public TouchableSpan(int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
        this.normalTextColor = normalTextColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(pressed ? pressedTextColor : normalTextColor);
        ds.bgColor = pressed ? pressedBackgroundColor : 0;
        ds.setUnderlineText(false);
    }
}
