/*
 * A file tile for a viewer screen that adds the sender line, a "shared in" group line and a
 * long-form receive date to MessageFileTile. onFinishInflate finds these text views, so
 * bindMessage only works after inflation.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

import java.util.List;

public class ViewerMessageFileTile extends MessageFileTile {

    /**
     * One static renderer is shared by every tile to style mention patterns in the sender and
     * group text.
     */
    private static final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();

    FormattedDateBuilder dateBuilder;

    TextView receiveDateView;
    TextView sharedInView;
    TextView senderView;

    public ViewerMessageFileTile(final Context context) {
        super(context);
    }
    public ViewerMessageFileTile(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public ViewerMessageFileTile(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        receiveDateView = UiUtilities.getView(this, R.id.message_file_receive_date_tv);
        sharedInView = UiUtilities.getView(this, R.id.file_shared_in_tv);
        senderView = UiUtilities.getView(this, R.id.sender_nickname_tv);
    }

    @Override
    public void bindMessage(final ConversationMessage msg, final List<Decorator> decorators) {
        super.bindMessage(msg, decorators);
        // The sender id and name fill a format string, and the mention renderer is then applied to
        // the finished text.
        senderView.setText(getContext().getResources().getString(R.string.message_user_name_intro_fmt, msg.sender.id, msg.sender.name));
        SlimTextRenderer.applyRenderers(senderView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);
        // Messages not from a group get an empty string, which clears text left from an earlier
        // bind of this tile.
        String sharedInStr = "";
        if(msg.isFromGroup()) {
            sharedInStr = getContext().getResources().getString(R.string.file_viewer_shared_in_group_fmt, msg.message.target, "yummy");
        }
        sharedInView.setText(sharedInStr);
        SlimTextRenderer.applyRenderers(sharedInView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);
        // Built on the first bind and reused for later binds of the same tile.
        if(dateBuilder == null) {
            dateBuilder = new FormattedDateBuilder(getContext());
        }
        receiveDateView.setText(dateBuilder.formatLongDate(msg.createdTime));
    }
}
