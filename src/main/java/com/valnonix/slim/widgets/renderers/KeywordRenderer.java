/*
 * Highlights matched keywords with a background color span. The color comes from a resource id
 * that defaults to yellow and can be changed with the setter.
 */
package com.valnonix.slim.widgets.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.text.style.BackgroundColorSpan;

import com.valnonix.slim.R;

public class KeywordRenderer implements ViewSpanRenderer<String> {
    private int textColorId = R.color.yellow;

    public void setTextColorRes(int textColorId) {
        this.textColorId = textColorId;
    }

    @Override
    public Object[] getRenderObjects(Context context, String keyword, String matchedText) {
        Resources res = context.getResources();
        // The color is resolved on each call, so a color set later applies to the next rendered
        // match.
        int textColor = res.getColor(textColorId);
        return new Object[]{new BackgroundColorSpan(textColor)};
    }
}
