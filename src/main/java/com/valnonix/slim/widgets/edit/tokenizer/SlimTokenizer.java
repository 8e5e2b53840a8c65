/*
 * Splits text into space-separated tokens for a multi-autocomplete text view. The start and end
 * searches bound the word around the cursor, and terminateToken appends a space after a completion
 * while keeping its spans.
 */
package com.valnonix.slim.widgets.edit.tokenizer;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SlimTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Walks back to just after the previous space or to index 0. For "hi @an" with the cursor
        // at 6 this stops at 3, giving the token "@an".
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        // Returns the index of the next space at or after the cursor, or the text length if there
        // is none. For "@an bob" at cursor 1 that is 3.
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        // Text that already ends in a space is returned unchanged, so no double space is added.
        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            // Append a trailing space while keeping any spans of the original text
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }
}
