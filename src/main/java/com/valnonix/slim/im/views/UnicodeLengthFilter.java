/*
 * Limits text input to a maximum weighted length. The length is measured by
 * ViewUtils.getWeightedLength on the existing text, and the insertion is cut to fit.
 */
package com.valnonix.slim.im.views;

import android.text.InputFilter;
import android.text.Spanned;

import com.valnonix.slim.im.utils.ViewUtils;

/**
 * Caps length as counted by ViewUtils.getWeightedLength, trimming over-long input instead of
 * rejecting it whole.
 */
public class UnicodeLengthFilter implements InputFilter {
    private final int mMax;

    public UnicodeLengthFilter(final int max) {
        mMax = max;
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        final String orgStr = dest.toString();

        // if already maxLength, return empty string ("").
        final int remainCount = mMax - (ViewUtils.getWeightedLength(orgStr) - (dend - dstart));
        final CharSequence result;
        if(remainCount <= 0) {
            result = "";
        } else if(remainCount >= end - start) {
            // Returning null keeps the source unchanged, as InputFilter expects.
            result = null;
        } else {
            int keep = remainCount + start;
            // Cutting after a high surrogate would split a surrogate pair, so the cut moves back
            // one char and yields nothing when no char is left.
            if(Character.isHighSurrogate(source.charAt(keep - 1))) {
                --keep;
                if(keep ==  start) {
                    result = "";

                } else {
                    result = source.subSequence(start, keep);
                }
            } else {
                result = source.subSequence(start, keep);
            }
        }
        return result;
    }





    public int getMax(){
        return mMax;
    }

}
