/*
 * Renders a resolved mention as a touchable colored span that opens the profile card of the
 * mentioned user or group when tapped. The color comes from an explicit resource id if one is set,
 * otherwise from the mention kind.
 */
package com.valnonix.slim.widgets.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.activities.ProfileCardController;
import com.valnonix.slim.widgets.edit.entity.CommandType;

public class MentionSpanRenderer implements ViewSpanRenderer<MentionContext> {
    private int textColorId = 0;

    public void setTextColorRes(int textColorId) {
        this.textColorId = textColorId;
    }

    // When no color was set, each mention's type decides its color
    private int getTextColorId(final MentionContext mention) {
        // Zero means no color was set. Group mentions then use green, and every other kind,
        // including user and all-member mentions, uses blue.
        if (textColorId == 0) {
            return mention.commandType == CommandType.GroupMention ? R.color.green_light : R.color.blue_light;
        }
        return textColorId;
    }

    @Override
    public Object[] getRenderObjects(final Context context, final MentionContext mention, String matchedText) {
        Resources res = context.getResources();
        int textColorId = getTextColorId(mention);
        // Colors are resolved on each call, so the same renderer can give different mentions
        // different colors.
        final int textColor = res.getColor(textColorId);
        final int textPressColorId = R.color.white;
        final int textPressColor = res.getColor(textPressColorId);
        return new Object[] {
                new TouchableSpan(textColor, textPressColor, textColor) {
                    @Override
                    public void onClick(View widget) {
                        // Uncached mentions carry a null profile, so tapping them does nothing.
                        if (widget instanceof TextView && mention.profile != null) {
                            ProfileCardController.getInstance(context).showCard(mention.profile);
                        }
                    }
                }
        };
    }
}
