/*
 * RecyclerView for conversation messages that keeps a ConversationViewModel and builds the
 * bottom-sheet context menu for a single message. The sheet title is the message text with
 * mentions rendered through a MentionSpanRenderer. Its entries depend on the message: star and
 * highlight show the opposite action to the current state, and copy appears only for non-file
 * messages. Delete appears only for the user's own messages, and existing subgroups become extra
 * menu rows that open their conversations. setViewModel must be called before buildBottomSheet.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.message.ConversationViewModel;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

public class MessageListView extends RecyclerView {

    /**
     * Ids for the entries added with BottomSheet.Builder.sheet. From STAR on, each is one more
     * than the one before, giving HIGHLIGHT 1, STAR 2, COPY 3, EDIT 4, DELETE 5, CREATE_SUBGROUP
     * 6, FORWARD_MESSAGE 7 and ADD_COMMENT 8, so every id is distinct.
     */
    public static final int CONTEXT_MENU_ITEM_HIGHLIGHT = 1;
    public static final int CONTEXT_MENU_ITEM_STAR = 2;
    public static final int CONTEXT_MENU_ITEM_COPY = CONTEXT_MENU_ITEM_STAR + 1;
    public static final int CONTEXT_MENU_ITEM_EDIT = CONTEXT_MENU_ITEM_COPY + 1;
    public static final int CONTEXT_MENU_ITEM_DELETE = CONTEXT_MENU_ITEM_EDIT + 1;
    public static final int CONTEXT_MENU_ITEM_CREATE_SUBGROUP = CONTEXT_MENU_ITEM_DELETE + 1;
    public static final int CONTEXT_MENU_ITEM_FORWARD_MESSAGE = CONTEXT_MENU_ITEM_CREATE_SUBGROUP + 1;
    public static final int CONTEXT_MENU_ITEM_ADD_COMMENT = CONTEXT_MENU_ITEM_FORWARD_MESSAGE + 1;

    /**
     * Read by buildBottomSheet to decide whether the delete entry is shown; if it is still null,
     * that call throws NullPointerException.
     */
    private ConversationViewModel viewModel;

    /**
     * Shared renderer that turns mention patterns into spans for the sheet title.
     */
    private final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();

    public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewModel(ConversationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public BottomSheet buildBottomSheet(BottomSheet.Builder builder, ConversationMessage msg) {

        // Only mention patterns are rendered in the title; other text stays as written.
        final CharSequence title = SlimTextRenderer.transform(msg.content, getContext(),
                PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);

        builder.title(title);

        // Label and icon name the reverse action, so a starred message offers unstar with the
        // unstar icon.
        final int starResId = !msg.isStarred() ? R.string.message_context_menu_star
                : R.string.message_context_menu_unstar;

        final int starIconResId = !msg.isStarred() ? R.drawable.ic_action_star
                : R.drawable.ic_action_unstar;

        final int highlightResId = !msg.isHighlight() ? R.string.message_context_menu_highlight
                : R.string.message_context_menu_unhighlight;

        builder.sheet(CONTEXT_MENU_ITEM_CREATE_SUBGROUP, R.drawable.ic_action_create,
                R.string.message_context_menu_create_subgroup);

        final BottomSheet bottomSheet = builder.build();

        if (msg.hasSubGroups()) {
            final Resources res = getContext().getResources();
            // Each subgroup gets its own menu row, titled with channel_name_fmt and carrying an
            // intent that opens that group's conversation.
            for (GroupProfile group : msg.getSubGroups()) {
                bottomSheet.getMenu()
                        .add(res.getString(R.string.channel_name_fmt, group.name))
                        .setIcon(R.drawable.ic_action_group)
                        .setIntent(AccountUtils.createConversationIntent(group));
            }
        }

        builder.sheet(CONTEXT_MENU_ITEM_FORWARD_MESSAGE, R.drawable.ic_action_forward,
                R.string.message_context_menu_forward_message);

        builder.sheet(CONTEXT_MENU_ITEM_HIGHLIGHT, R.drawable.ic_action_important,
                highlightResId);

        builder.sheet(CONTEXT_MENU_ITEM_STAR, starIconResId, starResId);

        // File messages get no copy entry but always get the comment entry. Other messages get
        // copy, and get the comment entry only when their type is Comment.
        if (msg.type != ConversationMessageType.File) {
            builder.sheet(CONTEXT_MENU_ITEM_COPY, R.drawable.ic_action_copy,
                    R.string.message_context_menu_copy);

            if (msg.type == ConversationMessageType.Comment) {
                builder.sheet(CONTEXT_MENU_ITEM_ADD_COMMENT, R.drawable.ic_action_comment,
                        R.string.message_context_menu_comment);
            }
        } else {
            builder.sheet(CONTEXT_MENU_ITEM_ADD_COMMENT, R.drawable.ic_action_comment,
                    R.string.message_context_menu_comment);
        }

        // Delete is offered only for messages the view model reports as the user's own.
        if (viewModel.isMineMessage(msg)) {
            builder.sheet(CONTEXT_MENU_ITEM_DELETE, R.drawable.ic_action_delete,
                    R.string.message_context_menu_delete);
        }

        // The sender's name and avatar are filled into the sheet's title views when the dialog is
        // shown, looked up by id on the sheet itself.
        bottomSheet.setOnShowListener(dialog -> {

            final Context context = getContext();

            final TextView nickNameView = (TextView) bottomSheet.findViewById(R.id.bottom_sheet_name);
            nickNameView.setText(msg.sender.name);

            final ImageView avatarView = (ImageView) bottomSheet.findViewById(R.id.bottom_sheet_title_avatar);
            String accountServer = SlimApp.get(context).preferences().getAccountServer();
            // The fully qualified name is needed because android.content.res.Resources is imported
            // under the same simple name.
            Glide.with(context)
                    .load(com.valnonix.slim.im.core.file.Resources.getAvatarUrl(accountServer, msg.sender))
                    .animate(R.anim.image_fade_in)
                    .centerCrop()
                    .into(avatarView);
        });

        return bottomSheet;
    }
}
