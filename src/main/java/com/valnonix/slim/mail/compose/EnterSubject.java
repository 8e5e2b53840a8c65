package com.valnonix.slim.mail.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 *  Subject EditText that maps its Enter key action to "next".
 */
public class EnterSubject extends EditText {
    public EnterSubject(Context context) {
        super(context);
    }

    public EnterSubject(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnterSubject(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Any action sharing bits with "next" is replaced by "next".
        int inputAction = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        // For example, DONE (6) & NEXT (5) = 4, so DONE becomes NEXT. GO (2) shares no bit and is
        // left unchanged.
        if ((inputAction & EditorInfo.IME_ACTION_NEXT) != 0) {
            // XOR clears the action bits, because inputAction holds exactly the masked bits of
            // imeOptions.
            outAttrs.imeOptions ^= inputAction;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Clear the no-enter-action flag so the Enter key performs the action.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }
}
