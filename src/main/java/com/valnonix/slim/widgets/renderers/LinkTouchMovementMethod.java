/*
 * Tracks one pressed TouchableSpan through a touch gesture on the instance getInstance hands out.
 * ACTION_DOWN finds the span under the finger, marks it pressed and selects its text. Moves that
 * stay on that span are consumed, and a move off it releases it and falls through to the default
 * handling. Any other action releases it, and only ACTION_UP then clicks it.
 */
package com.valnonix.slim.widgets.renderers;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that shows the {@link TouchableSpan} under the finger as pressed. Moving off
 * the span releases it without a click; lifting the finger on it clicks it.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {
    private static LinkTouchMovementMethod instance;

    /**
     * Null unless the current gesture began on a TouchableSpan; only ACTION_DOWN sets it.
     */
    private TouchableSpan pressedSpan;

    public static LinkTouchMovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = findSpan(textView, spannable, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                // Changing the selection redraws the text, which shows the pressed colours.
                Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan),
                        spannable.getSpanEnd(pressedSpan));
                return true;
            }
        } else if (pressedSpan != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                if (findSpan(textView, spannable, event) == pressedSpan) {
                    return true;
                }
                release(spannable);
            } else {
                // Kept in a local because release clears the field before the click; ACTION_CANCEL
                // releases without clicking.
                final TouchableSpan span = pressedSpan;
                release(spannable);
                if (action == MotionEvent.ACTION_UP) {
                    span.onClick(textView);
                }
                return true;
            }
        }
        // Touches outside touchable spans keep the plain link and scroll handling.
        return super.onTouchEvent(textView, spannable, event);
    }

    private void release(Spannable spannable) {
        pressedSpan.setPressed(false);
        pressedSpan = null;
        Selection.removeSelection(spannable);
    }

    private static TouchableSpan findSpan(TextView textView, Spannable spannable, MotionEvent event) {
        // Converts view coordinates to layout coordinates: a touch at x=120 with 20 of left
        // padding and scrollX 0 gives layout x 100.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);

        // A zero-length range at the offset catches spans covering that character; if several
        // overlap, the first one returned wins.
        TouchableSpan[] spans = spannable.getSpans(offset, offset, TouchableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
